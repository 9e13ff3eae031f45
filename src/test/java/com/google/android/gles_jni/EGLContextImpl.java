package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** Test helper beside EGLImpl: an EGL context with no GL behind it (the real one loads native GL). */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) { }

    @Override
    public GL getGL() {
        return null;
    }
}
