/*
 * Reaches the open screen and the main camera through whichever of several candidate public
 * members the loaded Minecraft classes provide. Each candidate is looked up once, when the class
 * is initialized, and a missing member is stored as null. Each accessor tries its candidates in a
 * fixed order and calls through invoke or invokeVoid, which turn reflective failures into
 * IllegalStateException.
 */
package com.dalnetro.client;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;

final class MinecraftClientCompat {
    /**
     * A null in any of these constants means the member was not found and that path is skipped.
     */
    private static final Method GUI_SCREEN_METHOD = findMethod(Gui.class, "screen");
    private static final Method GUI_SET_SCREEN_METHOD = findMethod(Gui.class, "setScreen", Screen.class);
    private static final Field MINECRAFT_SCREEN_FIELD = findField(Minecraft.class, "screen");
    private static final Method MINECRAFT_SET_SCREEN_METHOD = findMethod(Minecraft.class, "setScreen", Screen.class);
    private static final Method MAIN_CAMERA_METHOD = findMethod(GameRenderer.class, "mainCamera");
    private static final Method GET_MAIN_CAMERA_METHOD = findMethod(GameRenderer.class, "getMainCamera");

    private MinecraftClientCompat() {
    }

    /**
     * Prefers Gui.screen() on client.gui, then the public Minecraft.screen field. Returns null for
     * a null client, when neither member exists, or when field access is denied.
     */
    static Screen screen(Minecraft client) {
        if (client == null) {
            return null;
        }
        if (GUI_SCREEN_METHOD != null) {
            return invoke(GUI_SCREEN_METHOD, client.gui, Screen.class);
        }
        if (MINECRAFT_SCREEN_FIELD != null) {
            try {
                return (Screen) MINECRAFT_SCREEN_FIELD.get(client);
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the same order as screen: Gui.setScreen first, then Minecraft.setScreen. If neither
     * exists the call does nothing.
     */
    static void setScreen(Minecraft client, Screen screen) {
        if (client == null) {
            return;
        }
        if (GUI_SET_SCREEN_METHOD != null) {
            invokeVoid(GUI_SET_SCREEN_METHOD, client.gui, screen);
            return;
        }
        if (MINECRAFT_SET_SCREEN_METHOD != null) {
            invokeVoid(MINECRAFT_SET_SCREEN_METHOD, client, screen);
        }
    }

    /**
     * Tries mainCamera() before getMainCamera(); unlike the screen accessors, having neither is an
     * error rather than a null result.
     */
    static Camera mainCamera(GameRenderer renderer) {
        if (MAIN_CAMERA_METHOD != null) {
            return invoke(MAIN_CAMERA_METHOD, renderer, Camera.class);
        }
        if (GET_MAIN_CAMERA_METHOD == null) {
            throw new IllegalStateException("No supported Minecraft camera accessor found");
        }
        return invoke(GET_MAIN_CAMERA_METHOD, renderer, Camera.class);
    }

    /**
     * getMethod only finds public methods, inherited ones included. A missing method returns null
     * instead of failing class initialization.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            Method method = owner.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Field findField(Class<?> owner, String name) {
        try {
            Field field = owner.getField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ignored) {
            return null;
        }
    }

    /**
     * The cast to expectedType is checked, so a result of the wrong type raises
     * IllegalStateException like a failed call.
     */
    private static <T> T invoke(Method method, Object target, Class<T> expectedType, Object... arguments) {
        try {
            Object value = method.invoke(target, arguments);
            return expectedType.cast(value);
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            throw new IllegalStateException("Unable to call Minecraft client compatibility method " + method.getName(), e);
        }
    }

    private static void invokeVoid(Method method, Object target, Object... arguments) {
        try {
            method.invoke(target, arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Unable to call Minecraft client compatibility method " + method.getName(), e);
        }
    }
}
