package net.minecraft;

/**
 * Stand-in for Minecraft's class_1297 (Entity): no game logic. An entity stands still at the origin; a host moves it
 * by overriding the getters (position, rotation, state), and the derived values follow.
 */
public abstract class class_1297 {
    public double field_6014, field_6036, field_5969;
    public double field_6038, field_5971, field_5989;
    public float field_5982, field_6004, field_6017;

    public double method_23317() { return 0; }
    public double method_23318() { return 0; }
    public double method_23321() { return 0; }
    public float method_36454() { return 0; }
    public float method_36455() { return 0; }
    public float method_5695(float tickDelta) { return method_36455(); }
    public float method_5705(float tickDelta) { return method_36454(); }
    public int method_5628() { return 0; }
    public boolean method_20232() { return false; }
    public boolean method_24828() { return true; }
    public boolean method_5624() { return false; }
    public boolean method_5681() { return false; }
    public boolean method_5765() { return method_5854() != null; }
    public boolean method_5767() { return false; }
    public boolean method_5799() { return false; }
    public class_1297 method_5854() { return null; }
    public class_1299<?> method_5864() { return null; }
    public class_1309 method_5642() { return null; }
    public class_1937 method_73183() { return class_310.method_1551().field_1687; }
    public class_2338 method_24515() { return class_2338.method_49638(method_73189()); }
    public class_243 method_18798() { return class_243.field_1353; }
    public class_243 method_73189() { return new class_243(method_23317(), method_23318(), method_23321()); }
    /**
     * Ignores tickDelta, as method_5695 and method_5705 do, whereas Minecraft's interpolates from
     * the previous tick's values, so here it always equals method_73189.
     */
    public class_243 method_30950(float tickDelta) { return method_73189(); }
    public class_243 method_5828(float tickDelta) { return class_243.method_1030(method_5695(tickDelta), method_5705(tickDelta)); }
    public class_4050 method_18376() { return null; }
    public double method_5858(class_1297 other) { return method_73189().method_1025(other.method_73189()); }
}
