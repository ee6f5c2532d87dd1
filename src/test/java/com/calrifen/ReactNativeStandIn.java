package com.calrifen;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain stand-in for React Native's JavaScript side, which cannot run on a JVM. It finds view
 * managers and modules by name as React Native's registries do, answers Arguments.createMap() with
 * React Native's own JavaOnlyMap (the native map needs React Native's native library), records the
 * events that reach JavaScript through a mocked CatalystInstance, and what a Promise gets.
 */
public class ReactNativeStandIn implements AutoCloseable {

    /** An event as JavaScript receives it. */
    public static class Event {
        public final int target;
        public final String name;
        public final ReadableMap body;

        Event(int target, String name, ReadableMap body) {
            this.target = target;
            this.name = name;
            this.body = body;
        }
    }

    public final List<Event> events = new ArrayList<>();
    public final List<String> promised = new ArrayList<>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(activity);
    public final ThemedReactContext themedContext;
    private final MockedStatic<Arguments> arguments = Mockito.mockStatic(Arguments.class);

    public ReactNativeStandIn() {
        arguments.when(Arguments::createMap).thenAnswer(call -> new JavaOnlyMap());
        CatalystInstance catalystInstance = mock(CatalystInstance.class);
        when(catalystInstance.getReactQueueConfiguration())
                .thenReturn(mock(ReactQueueConfiguration.class, RETURNS_DEEP_STUBS));
        when(catalystInstance.getJSModule(RCTEventEmitter.class)).thenReturn(mock(RCTEventEmitter.class, call -> {
            events.add(new Event(call.getArgument(0), call.getArgument(1), call.getArgument(2)));
            return null;
        }));
        reactContext.initializeWithInstance(catalystInstance);
        themedContext = new ThemedReactContext(reactContext, activity);
    }

    public ViewManager viewManager(ReactPackage reactPackage, String name) {
        for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
            if (manager.getName().equals(name)) {
                return manager;
            }
        }
        return null;
    }

    public NativeModule nativeModule(ReactPackage reactPackage, String name) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    /** A promise that records each call it gets, as "resolve[token]". */
    public Promise promise() {
        return mock(Promise.class, call -> {
            promised.add(call.getMethod().getName() + Arrays.asList(call.getArguments()));
            return null;
        });
    }

    @Override
    public void close() {
        arguments.close();
    }
}
