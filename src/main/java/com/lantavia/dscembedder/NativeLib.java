/*
 * JNI bindings loaded once when the class initializes; the model functions take the handle
 * returned by loadModelFromPath.
 */
package com.lantavia.dscembedder;

class NativeLib {
    static {
        System.loadLibrary("dscembedder");
    }

    public NativeLib() {}

    public static native int getModelCompatVersion();
    public static native String getExecutionEngine();
    public static native long loadModelFromPath(String path);
    public static native String getModelName(long modelHandle);
    public static native void closeModel(long modelHandle);
    public static native String embed(long modelHandle, String text);
}
