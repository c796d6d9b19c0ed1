package com.mibelio.smokerlyzer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native (JNI) maps, which can't load on a desktop JVM: under
 * Robolectric, Arguments.createMap() gives a JavaOnlyMap instead of a WritableNativeMap.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
