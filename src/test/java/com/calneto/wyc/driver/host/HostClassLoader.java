package com.calneto.wyc.driver.host;

/**
 * The test JVM's system class loader. RxJava 1 (under rxnetty's push link) asks the system class
 * loader for android.os.Build to learn whether it runs on Android. Under Robolectric that loader
 * holds the plain android-all jar, whose Build cannot initialize outside Robolectric's sandbox, so
 * it is not offered there; every other class is the default loader's.
 */
public class HostClassLoader extends ClassLoader {
    public HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("android.os.Build")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
