/*
 * Answers every EGL10 call without a native library. Each boolean call returns true, and each call
 * that returns a display, context or surface returns null. eglQueryString returns null and
 * eglGetError always reports EGL_SUCCESS. Only eglChooseConfig writes into a caller's array, so a
 * caller that checks the config count sees one match, while the attribute, context and surface
 * queries leave their output arrays as the caller filled them.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Test helper: the JVM has no EGL, and javax.microedition classes load outside Robolectric's
 * sandbox, so this class stands in for the device's EGL. It reports one GLES 2 config, which is
 * all libGDX's start-up check asks.
 */
public class EGLImpl implements EGL10 {
    /**
     * Sets only the count slot a4[0] to 1; the config array a2 is never written, so its entries
     * stay as the caller passed them.
     */
    public boolean eglChooseConfig(EGLDisplay a0, int[] a1, EGLConfig[] a2, int a3, int[] a4) { a4[0] = 1; return true; }
    public boolean eglCopyBuffers(EGLDisplay a0, EGLSurface a1, Object a2) { return true; }
    /**
     * Creation calls hand back null rather than a handle, so any code that needs a real context or
     * surface object gets none from here.
     */
    public EGLContext eglCreateContext(EGLDisplay a0, EGLConfig a1, EGLContext a2, int[] a3) { return null; }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay a0, EGLConfig a1, int[] a2) { return null; }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3) { return null; }
    public EGLSurface eglCreateWindowSurface(EGLDisplay a0, EGLConfig a1, Object a2, int[] a3) { return null; }
    public boolean eglDestroyContext(EGLDisplay a0, EGLContext a1) { return true; }
    public boolean eglDestroySurface(EGLDisplay a0, EGLSurface a1) { return true; }
    public boolean eglGetConfigAttrib(EGLDisplay a0, EGLConfig a1, int a2, int[] a3) { return true; }
    public boolean eglGetConfigs(EGLDisplay a0, EGLConfig[] a1, int a2, int[] a3) { return true; }
    public EGLContext eglGetCurrentContext() { return null; }
    public EGLDisplay eglGetCurrentDisplay() { return null; }
    public EGLSurface eglGetCurrentSurface(int a0) { return null; }
    public EGLDisplay eglGetDisplay(Object a0) { return null; }
    public int eglGetError() { return EGL_SUCCESS; }
    public boolean eglInitialize(EGLDisplay a0, int[] a1) { return true; }
    public boolean eglMakeCurrent(EGLDisplay a0, EGLSurface a1, EGLSurface a2, EGLContext a3) { return true; }
    public boolean eglQueryContext(EGLDisplay a0, EGLContext a1, int a2, int[] a3) { return true; }
    public String eglQueryString(EGLDisplay a0, int a1) { return null; }
    public boolean eglQuerySurface(EGLDisplay a0, EGLSurface a1, int a2, int[] a3) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglSwapBuffers(EGLDisplay a0, EGLSurface a1) { return true; }
    public boolean eglTerminate(EGLDisplay a0) { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int a0, Object a1) { return true; }
}
