/* Stand-in for Minecraft 1.7.10's net.minecraft.util.RegistryNamespaced: only the members the mod and the stand-ins call. */
package net.minecraft.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/** Objects by "domain:name" and by numeric id; names without a domain are in "minecraft". */
public class RegistryNamespaced {
    private final Map<String, Object> byName = new HashMap<String, Object>();
    private final Map<Integer, Object> byId = new HashMap<Integer, Object>();
    private final Map<Object, String> names = new IdentityHashMap<Object, String>();
    private final Map<Object, Integer> ids = new IdentityHashMap<Object, Integer>();

    public void func_148756_a(int id, String name, Object object) {
        name = namespaced(name);
        byName.put(name, object);
        byId.put(id, object);
        names.put(object, name);
        ids.put(object, id);
    }

    public Object func_82594_a(String name) {
        return byName.get(namespaced(name));
    }

    public Object func_148754_a(int id) {
        return byId.get(id);
    }

    public String func_148750_c(Object object) {
        return names.get(object);
    }

    public int func_148757_b(Object object) {
        Integer id = ids.get(object);
        return id == null ? -1 : id;
    }

    private static String namespaced(String name) {
        return name.indexOf(':') < 0 ? "minecraft:" + name : name;
    }
}
