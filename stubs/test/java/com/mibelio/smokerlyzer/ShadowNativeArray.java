package com.mibelio.smokerlyzer;

import com.facebook.react.bridge.NativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the loading of React Native's JNI library, which can't load on a desktop JVM:
 * NativeArray's static initializer loads it, and the CatalystInstance stand-in names NativeArray.
 */
@Implements(NativeArray.class)
public class ShadowNativeArray {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
