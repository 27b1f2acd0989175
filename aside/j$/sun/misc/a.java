/*
 * Wraps a sun.misc.Unsafe instance that the static initializer finds once by reflection. It
 * exposes thin methods for field offsets, array layout, volatile object reads and writes, and int
 * and long compare-and-swap. The shared instance b is built at class load. If no Unsafe field can
 * be found or read, class initialization fails with an AssertionError. Callers get offsets from g
 * or h first and then pass them to the access methods.
 */
package j$.sun.misc;

import j$.util.concurrent.l;
import j$.util.concurrent.q;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import sun.misc.Unsafe;

public final class a {
    public final Unsafe a;

    public static final a b;

    /**
     * Byte offset of element 0 in arrays of the given class, combined with b's per-element scale.
     */
    public final int a(Class<?> cls) {
        return this.a.arrayBaseOffset(cls);
    }

    /**
     * Bytes per element: element k sits at a(cls) + k * b(cls), so with base 16 and scale 4,
     * element 3 is at 28.
     */
    public final int b(Class<?> cls) {
        return this.a.arrayIndexScale(cls);
    }

    /**
     * Returns true only if the int at offset still equalled expected and was replaced; there is no
     * retry.
     */
    public final boolean c(Object obj, long offset, int expected, int update) {
        return this.a.compareAndSwapInt(obj, offset, expected, update);
    }

    public final boolean d(Object obj, long offset, long expected, long update) {
        return this.a.compareAndSwapLong(obj, offset, expected, update);
    }

    // Atomically subtracts 4 from the int at the offset and returns the previous value.
    public final int e(q target, long offset) {
        // After losing a race, re-reads the current value and tries again until the swap succeeds.
        while (true) {
            int intVolatile = this.a.getIntVolatile(target, offset);
            if (this.a.compareAndSwapInt(target, offset, intVolatile, intVolatile - 4)) {
                return intVolatile;
            }
        }
    }

    public final Object f(Object obj, long offset) {
        return this.a.getObjectVolatile(obj, offset);
    }

    public final long h(Field field) {
        return this.a.objectFieldOffset(field);
    }

    public final void i(Object obj, long offset, l value) {
        this.a.putObjectVolatile(obj, offset, value);
    }

    static {
        Field field;
        try {
            // The usual field name is tried first; the scan below runs only if it is absent.
            field = Unsafe.class.getDeclaredField("theUnsafe");
        } catch (NoSuchFieldException e) {
            // Fall back to any static field holding an Unsafe instance.
            Field[] declaredFields = Unsafe.class.getDeclaredFields();
            int length = declaredFields.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    throw new AssertionError("Couldn't find the Unsafe", e);
                }
                field = declaredFields[i];
                if (Modifier.isStatic(field.getModifiers())
                        && Unsafe.class.isAssignableFrom(field.getType())) {
                    break;
                }
                i++;
            }
        }
        // Lifts access checks so that get(null) can read the static field whatever its visibility.
        field.setAccessible(true);
        try {
            b = new a((Unsafe) field.get(null));
        } catch (IllegalAccessException e) {
            throw new AssertionError("Couldn't get the Unsafe", e);
        }
    }

    /**
     * Combines a declared-field lookup with h. Only fields declared on cls itself are found, not
     * inherited ones, and a missing name becomes an AssertionError.
     */
    public final long g(Class<?> cls, String fieldName) {
        try {
            return h(cls.getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            throw new AssertionError("Cannot find field:", e);
        }
    }

    public a(Unsafe unsafe) {
        this.a = unsafe;
    }
}
