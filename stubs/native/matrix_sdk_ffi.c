/*
 * Stand-in for the chat SDK's native library libmatrix_sdk_ffi.so, which is built for Android
 * devices only. The SDK API in stubs/src is plain Kotlin, so this library only has to load:
 * SdkPlatformBootstrap's System.loadLibrary("matrix_sdk_ffi") then succeeds as on a device.
 */
#define JNI_VERSION_1_6 0x00010006

int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
