/*
 * Stand-in for LTI-CIVIL's native library "civil" (libcivil.so), which no registry serves.
 * It offers two cameras; each stream is the served library's own DummyCaptureStream
 * (320x240 frames showing the time). Only the natives the program calls are here.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux civil.c -o libcivil.so
 */
#include <jni.h>

static jobject newObject(JNIEnv *env, const char *className, const char *signature, ...)
{
	jclass cls = (*env)->FindClass(env, className);
	if (cls == NULL) {
		return NULL;
	}
	va_list args;
	va_start(args, signature);
	jobject obj = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", signature), args);
	va_end(args);
	return obj;
}

JNIEXPORT jobject JNICALL
Java_com_lti_civil_impl_jni_NativeCaptureSystemFactory_newCaptureSystemObj(JNIEnv *env, jclass cls)
{
	return newObject(env, "com/lti/civil/impl/jni/NativeCaptureSystem", "(J)V", (jlong) 0);
}

JNIEXPORT void JNICALL
Java_com_lti_civil_impl_jni_NativeCaptureSystem_init(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_lti_civil_impl_jni_NativeCaptureSystem_dispose(JNIEnv *env, jobject self)
{
}

JNIEXPORT jobject JNICALL
Java_com_lti_civil_impl_jni_NativeCaptureSystem_getCaptureDeviceInfoList(JNIEnv *env, jobject self)
{
	static const char *cameras[][2] = {
		{ "/dev/video0", "Stand-in camera 1" },
		{ "/dev/video1", "Stand-in camera 2" }
	};
	jobject list = newObject(env, "java/util/ArrayList", "()V");
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < 2; i++) {
		jobject info = newObject(env, "com/lti/civil/impl/common/CaptureDeviceInfoImpl",
				"(Ljava/lang/String;Ljava/lang/String;)V",
				(*env)->NewStringUTF(env, cameras[i][0]), (*env)->NewStringUTF(env, cameras[i][1]));
		(*env)->CallBooleanMethod(env, list, add, info);
	}
	return list;
}

JNIEXPORT jobject JNICALL
Java_com_lti_civil_impl_jni_NativeCaptureSystem_openCaptureDeviceStream(JNIEnv *env, jobject self, jstring deviceId)
{
	return newObject(env, "com/lti/civil/impl/dummy/DummyCaptureStream", "()V");
}
