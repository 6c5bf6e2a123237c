package com.zendalix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Locale;
import java.util.jar.Manifest;

/**
 * Utility methods
 */
public class Utility {
	/**
	 * Returns the folder holding the JAR, or the parent of a class folder. Leading '/' is dropped
	 * unless '/' is the platform separator: "/C:/app/lib/x.jar" on Windows gives "C:\app\lib", and
	 * "/home/u/classes/" gives "/home/u". Escapes in the URL are decoded: "/my%20app/x.jar" gives
	 * "/my app".
	 */
	public static String getJarPath() {
	    String fullPath = URI.create(Utility.class.getProtectionDomain().
	    		getCodeSource().getLocation().toString()).getPath();
	    int startPath = fullPath.charAt(0) == File.separatorChar ? 0 : 1;
	    if (!fullPath.endsWith(".jar")) {
	    	// A class-folder URL path ends in '/'; cutting at the last '/' first makes the next
	    	// cut drop the folder name itself.
	    	fullPath = fullPath.substring(0, fullPath.lastIndexOf('/'));
	    }
	    fullPath = fullPath.substring(startPath,
	    		fullPath.lastIndexOf('/'));
	    fullPath = fullPath.replace('/', File.separatorChar);
	    return fullPath;
	}
	
    /**
     * @return The Manifest object for the WAR or JAR
     */
    private static Manifest findJarManifest() {
        try {
            // A loader that is not a URLClassLoader, or a missing manifest, ends in the catch and
            // gives null.
            URLClassLoader cl = (URLClassLoader) Utility.class.getClassLoader();
    		URL url = cl.findResource("META-INF/MANIFEST.MF");  
    		try (InputStream in = url.openStream()) {
    			return new Manifest(in);
    		}
        }
        catch (Exception e) {
        	// eat it
        }
        
    	return null;
    }
    
    /**
     * Null when there is no manifest or the main section lacks the key.
     */
    public static String getJarProperty(String key) {
    	Manifest manifest = Utility.findJarManifest();
    	if (manifest != null) {
			return manifest.getMainAttributes().getValue(key);
    	}
    	else {
    		return null;
    	}
    }
    
    public static String getJarVersion() {
    	return Utility.getJarProperty("Implementation-Version");
    }
    
    /**
     * Add a directory to the system library path, at runtime.
     * 
     * @param directory
     * @throws IOException
     */
    public static void addSystemLibDir(String directory) throws IOException {
    	try {
	        // Native library lookup reads this cached private copy of the path, so setting only
	        // the property would have no effect. A JDK without the field gives an IOException.
	        Field field = ClassLoader.class.getDeclaredField("usr_paths");
	        field.setAccessible(true);
	        String[] path = (String[])field.get(null);
	        // A directory already on the path leaves field and property unchanged.
	        for (int i = 0; i < path.length; i++) {
	            if (directory.equals(path[i])) {
	                return;
	            }
	        }
	        // No such path found - add it now
	        String[] replacedPath = Arrays.copyOf(path, path.length + 1);
	        replacedPath[path.length] = directory;
	        field.set(null, replacedPath);
	        System.setProperty("java.library.path", 
	        		System.getProperty("java.library.path") +
	        			File.pathSeparator + directory);
    	}
    	catch (IllegalAccessException e) {
    		throw new IOException("No permission to set java.library.path");
    	}
    	catch (NoSuchFieldException e) {
    		throw new IOException("Can not get Field for java.library.path");
    	}
    }
    
    /**
     * A null locale means the default locale. Only US, BZ and KY give false, so an empty country
     * gives true.
     */
    public static boolean isCelsiusDefault(Locale locale) {
    	if (locale == null) {
    		locale = Locale.getDefault();
    	}
    	String country = locale.getCountry();
    	return !(country.equals("US") ||
    			country.equals("BZ") ||
    			country.equals("KY"));
    }
}
