/* Stand-in for Minecraft 1.7.10's net.minecraft.client.resources.SimpleReloadableResourceManager: resources come from the class path. */
package net.minecraft.client.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Every folder under assets/ on the class path is a resource domain. */
public class SimpleReloadableResourceManager implements IResourceManager {
    @Override
    public Set<String> func_135055_a() {
        // Reads the class path on every call and returns a sorted set, where the game returns the
        // domains of its loaded resource packs; a class path that cannot be read throws
        // RuntimeException.
        Set<String> domains = new TreeSet<String>();
        try {
            Enumeration<URL> roots = getClass().getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                    if (dirs != null)
                        for (File dir : dirs)
                            domains.add(dir.getName());
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String name = e.nextElement().getName();
                        if (name.startsWith("assets/") && name.indexOf('/', 7) > 7)
                            domains.add(name.substring(7, name.indexOf('/', 7)));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new RuntimeException(e);
        }
        return domains;
    }
}
