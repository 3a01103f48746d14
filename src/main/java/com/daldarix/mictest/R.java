package com.daldarix.mictest;

/*
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher=0x7f04001b;
    }
}
