/*
 * Estimates the memory footprint of an object graph in bytes by reflection, using fixed sizes: 8
 * bytes per object header, 16 per array header, 4 per reference and the primitive widths below,
 * with totals padded to multiples of 8. The public entry points start a fresh visited map and hand
 * off to sizeOfGraph, which recurses through sizeOfFields and sizeOfArray. The map is shared down
 * the recursion, so an object reached twice is counted once. When a Writer is passed, the
 * recursion also writes an indented trace of every value visited. sizeOfNew computes a similar
 * figure without recursion, by draining queues of pending arrays and objects.
 */
package com.zalrizo.util;

import com.zalrizo.report.tree.RPTNode;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class SizeUtilities
{
    private SizeUtilities()
    {
    }

    public static int sizeOf(Object obj) throws Exception
    {
        return sizeOf(obj, null);
    }

    /**
     * Returns the padded size of everything reachable from obj through instance fields and array
     * elements, including inherited fields; static fields are skipped. A null obj gives 0. Each
     * call gets its own map keyed by identity hash, so nothing counted in one call is skipped in
     * the next.
     */
    public static int sizeOf(Object obj, Writer caller) throws Exception
    {
        HashMap objs = new HashMap();
        String prefix = "  ";


        return sizeOfGraph(obj, objs, caller, prefix);
    }

    public static int[] compareObjectSizes(Object parentObj, Object childObj)
            throws Exception
    {
        return compareObjectSizes(parentObj, childObj, null);
    }

    /**
     * Returns three figures. The first is how much of parentObj's graph is also reached from
     * childObj. The second is how much is reached only from the parent. The third is the size of
     * the child's graph minus the objects the parent reaches. Throws IllegalStateException when
     * childObj is itself reachable from parentObj. Trace output, if requested, covers only the
     * first two full walks.
     */
    public static int[] compareObjectSizes(Object parentObj, Object childObj, Writer caller)
            throws Exception
    {
        HashMap parentObjs = new HashMap();
        int parentSize = sizeOfGraph(parentObj, parentObjs, caller, "  ");
        Integer parentHash = new Integer(System.identityHashCode(parentObj));
        Integer childHash = new Integer(System.identityHashCode(childObj));

        // childObj is in the parent's visited set whenever some path from parentObj leads to it,
        // matched by identity hash.
        if (parentObjs.containsKey(childHash))
        {
            throw new IllegalStateException("Circular referencing detected. " +
                    "Objects 0x" + Integer.toHexString(parentHash.intValue()) +
                    " and 0x" + Integer.toHexString(childHash.intValue()) +
                    " are referencing to each other.");
        }

        HashMap childObjs = new HashMap();
        sizeOfGraph(childObj, childObjs, caller, "  ");



        // Walking the parent against the child's visited map skips every object the child reaches,
        // so what is counted is the parent-only part.
        int parentLeftSize =
                sizeOfGraph(parentObj, childObjs, null, "  ");





        // parentObjs holds the parent's whole graph at this point, so this walk counts only the
        // objects the parent does not reach.
        int childLeftSize =
                sizeOfGraph(childObj, parentObjs, null, "  ");


        // Example: parentSize 96 and parentLeftSize 64 give a shared part of 32.
        return new int[]{parentSize - parentLeftSize, parentLeftSize, childLeftSize};
    }

    /**
     * Tracks visited objects in an IdentityHashMap keyed by reference. Walks the graph with two
     * work queues instead of recursion, so deep graphs do not grow the call stack.
     */
    static int sizeOfNew(Object obj) throws Exception
    {
        int size = 0;
        if (null != obj)
        {
            IdentityHashMap objs = new IdentityHashMap();
            java.util.Queue arrays = new ArrayDeque();
            java.util.Queue objects = new ArrayDeque();

            // Each round drains all queued arrays first, then all queued objects. An object's
            // fields may enqueue new arrays, which is why the loop repeats until both queues are
            // empty.
            do
            {
                if (obj.getClass().isArray())
                {
                    arrays.add(obj);
                } else
                {
                    objects.add(obj);
                }



                for (Object array = arrays.poll(); null != array; array = arrays.poll())
                {
                    // put returns null only the first time a reference is stored, so each array is
                    // sized once.
                    if (null == objs.put(array, array))
                    {
                        size += collectArrayRefs(array, arrays, objects);
                    }
                }




                for (Object object = objects.poll(); null != object; object = objects.poll())
                {
                    if (null == objs.put(object, object))
                    {
                        Class objCls = object.getClass();

                        size += 8;

                        size += collectFieldRefs(object, objCls, objs, arrays, objects);
                        // Pads the cumulative total, not just this object's share, up to a
                        // multiple of 8: for example, 20 becomes 24.
                        int overhead = size % 8;
                        if (overhead > 0)
                        {
                            size += 8 - overhead;
                        }
                    }



                }

            } while (!arrays.isEmpty() || !objects.isEmpty());
        }

        // Pads the final sum as well; a null obj returns 0.
        int overhead = size % 8;
        if (overhead > 0)
        {
            size += 8 - overhead;
        }

        return size;
    }

    /**
     * Returns the padded size of obj and of everything it reaches that is not yet in objs, adding
     * each new object to objs under its identity hash code. A null or already-visited obj
     * contributes 0, and the caller adds the 4-byte reference itself. prefix sets the trace
     * indentation.
     */
    private static int sizeOfGraph(Object obj, Map objs, Writer out, String prefix)
            throws Exception
    {
        int size = 0;
        if (obj != null)
        {
            Class objCls = obj.getClass();
            int objId = System.identityHashCode(obj);

            Integer objHash = new Integer(objId);

            if (!objs.containsKey(objHash))
            {
                // obj is registered before the walk descends, so a cycle back to obj stops at the
                // containsKey check.
                objs.put(objHash, obj);

                if (objCls.isArray())
                {
                    size = sizeOfArray(obj, objs, out, prefix);
                } else
                {
                    if (out != null)
                    {
                        out.write(prefix);
                        out.write("Value of class ");
                        out.write(objCls.toString());
                        out.write("\n");
                        out.write(prefix);
                        out.write("{\n");
                    }

                    size += 8;

                    size += sizeOfFields(obj, objCls, objs, out, (out == null) ? null : prefix + "  ");
                    if (out != null)
                    {
                        out.write(prefix);
                        out.write("} size = ");
                        out.write(String.valueOf(size));
                        out.write("\n");
                    }

                }

            } else if (out != null)
            {
                out.write(prefix);
                out.write("Value of class ");
                out.write(objCls.toString());
                out.write("\n");
                out.write(prefix);
                out.write("* already calculated, only reference size is added\n");
            }

        } else if (out != null)
        {
            out.write(prefix);
            out.write("null\n");
        }

        // Example: an 8-byte header plus one int and one boolean field gives 13, padded to 16.
        int overhead = size % 8;
        if (overhead > 0)
        {
            size += 8 - overhead;
        }

        return size;
    }

    /**
     * Sums this class's own instance fields, then recurses into the superclass until getSuperclass
     * returns null, so inherited fields are counted too. A primitive field adds its width. A
     * reference field adds 4, plus whatever sizeOfGraph returns for its target, which is 0 for a
     * null or already-counted target.
     */
    private static int sizeOfFields(Object obj, Class objCls, Map objs, Writer out, String prefix) throws Exception
    {
        int size = 0;
        Field[] fldArr = objCls.getDeclaredFields();
        int len = fldArr.length;
        Field fld;

        for (int i = 0; i < len; i++)
        {
            fld = fldArr[i];

            if ((fld.getModifiers() & Modifier.STATIC) == 0)
            {
                Class fldCls = fld.getType();

                if (fldCls.isPrimitive())
                {
                    int fldSize = sizeOfPrimitive(fldCls);

                    size += fldSize;

                    if (out != null)
                    {
                        out.write(prefix);
                        out.write("Primitive value ");
                        out.write(fld.toString());
                        out.write(" size = ");
                        out.write(String.valueOf(fldSize));
                        out.write("\n");
                    }

                } else
                {
                    // Non-accessible fields are opened just for the get, and their previous
                    // accessibility is restored right after.
                    boolean accessible = fld.isAccessible();
                    if (!accessible)
                    {
                        fld.setAccessible(true);
                    }

                    Object fldObj = fld.get(obj);
                    if (!accessible)
                    {
                        fld.setAccessible(false);
                    }
                    if (out != null)
                    {
                        out.write(prefix);
                        out.write("Object value ");
                        out.write(fld.toString());
                        out.write("\n");

                        out.write(prefix);
                        out.write("{\n");
                    }

                    int refSize = sizeOfGraph(fldObj, objs, out, (out == null) ? null : prefix + "  ");

                    if (out != null)
                    {
                        out.write(prefix);
                        out.write("} size with reference = ");
                        out.write(String.valueOf(refSize + 4));
                        out.write("\n");
                    }

                    size += refSize;


                    size += 4;
                }


            }


        }


        Class supCls = objCls.getSuperclass();
        if (supCls != null)
        {
            size += sizeOfFields(obj, supCls, objs, out, prefix);
        }

        return size;
    }

    private static int collectFieldRefs(Object obj, Class objCls, IdentityHashMap objs, java.util.Queue arrays,
                                        java.util.Queue objects) throws Exception
    {
        int size = 0;




        Field[] fldArr = objCls.getDeclaredFields();
        int len = fldArr.length;
        Field fld;


        for (int i = 0; i < len; i++)
        {


            fld = fldArr[i];

            if ((fld.getModifiers() & Modifier.STATIC) != 0)
                continue;





            Class fldCls = fld.getType();

            if (fldCls.isPrimitive())
            {


                size += sizeOfPrimitive(fldCls);
            } else
            {


                boolean accessible = fld.isAccessible();
                if (!accessible)
                {
                    fld.setAccessible(true);
                }


                Object fldObj = fld.get(obj);
                if (!accessible)
                {
                    fld.setAccessible(false);
                }



                if (null != fldObj)
                {
                    if (fldObj.getClass().isArray())
                    {


                        arrays.add(fldObj);
                    } else
                    {


                        objects.add(fldObj);
                    }
                }


                size += 4;
            }



        }


        Class supCls = objCls.getSuperclass();
        if (supCls != null)
        {


            size += collectFieldRefs(obj, supCls, objs, arrays, objects);
        }


        return size;
    }


    /**
     * The base of 16 covers the array header. A primitive array adds arrayDataSize for its element
     * width. A reference array adds the graph size of each element, then adds the slot bytes once,
     * after the loop, through arrayDataSize with 4 bytes per slot.
     */
    private static int sizeOfArray(Object arr, Map objs, Writer out, String prefix) throws Exception
    {
        Class arrCls = arr.getClass();
        // Guards direct callers, since sizeOfGraph only calls this for arrays.
        if (!arrCls.isArray())
        {
            throw new IllegalArgumentException("Class " + arrCls + " is not array");
        }

        int size = 16;




        Class elemCls = arrCls.getComponentType();
        int arrLen = Array.getLength(arr);
        int countRefs = arrLen;

        if (elemCls.isPrimitive())
        {
            int elemSize = sizeOfPrimitive(elemCls);


            size += arrayDataSize(arrLen, elemSize);

            if (out != null)
            {
                out.write(prefix);
                out.write("Array of primitives length = ");
                out.write(String.valueOf(arrLen));
                out.write("; size = ");
                out.write(String.valueOf(size));
                out.write("\n");
            }
        } else
        {
            if (out != null)
            {
                out.write(prefix);
                out.write("Array of class ");
                out.write(elemCls.toString());
                out.write("[] length = ");
                out.write(String.valueOf(arrLen));
                out.write("\n");
                out.write(prefix);
                out.write("{\n");


            }

            Object elem;
            for (int i = 0; i < countRefs; i++)
            {


                elem = Array.get(arr, i);
                if (out != null)
                {
                    out.write(prefix);
                    out.write("  ");
                    out.write("Element with index ");
                    out.write(String.valueOf(i));
                    out.write("\n");


                    out.write(prefix);
                    out.write("  ");
                    out.write("{\n");


                }


                int elemSize = sizeOfGraph(elem, objs, out, prefix + "    ");


                size += elemSize;

                if (out != null)
                {
                    out.write(prefix);
                    out.write("  ");
                    out.write("} size with reference = ");
                    out.write(String.valueOf(elemSize + 4));
                    out.write("\n");
                }

            }

            size += arrayDataSize(arrLen, 4);

            if (out != null)
            {
                out.write(prefix);
                out.write("} size with references = ");
                out.write(String.valueOf(size));
                out.write("\n");
            }

        }

        return size;
    }

    /**
     * Sizes an array the same way as sizeOfArray but without recursion: non-null elements are
     * queued by kind, and sizeOfNew visits them later.
     */
    private static int collectArrayRefs(Object arr, java.util.Queue arrays, java.util.Queue objects) throws Exception
    {
        Class arrCls = arr.getClass();
        int size = 16;



        Class elemCls = arrCls.getComponentType();
        int arrLen = Array.getLength(arr);
        int countRefs = arrLen;


        if (elemCls.isPrimitive())
        {


            int elemSize = sizeOfPrimitive(elemCls);


            size += arrayDataSize(arrLen, elemSize);
        } else
        {
            Object elem;
            for (int i = 0; i < countRefs; i++)
            {


                elem = Array.get(arr, i);
                if (null != elem)
                {
                    if (elem.getClass().isArray())
                    {


                        arrays.add(elem);
                    } else
                    {


                        objects.add(elem);
                    }
                }
            }

            size += arrayDataSize(arrLen, 4);
        }

        return size;
    }

    /**
     * Returns the data bytes beyond the header as a multiple of 8. Division binds before
     * subtraction, so the first 4 / elementSize elements are not counted. For 10 ints, 4/4 = 1
     * leaves 9 elements, 9 × 4 = 36, which rounds up to 5 units of 8, giving 40. For long or
     * double, 4/8 = 0, so every element counts. A byte array of length 4 or less gives 0.
     */
    private static int arrayDataSize(int length, int elementSize)
    {

        int overhead = length - 4 / elementSize;


        int dataSize = 0;

        if (overhead > 0)
        {
            int bits = elementSize * overhead;
            dataSize = bits / 8;
            if ((bits % 8) != 0)
            {
                dataSize += 1;
            }
        }

        return dataSize * 8;
    }

    /**
     * Maps each of the eight primitive types to its width. void.class is primitive as well and
     * reaches the final throw.
     */
    private static int sizeOfPrimitive(Class cls)
    {
        if (!cls.isPrimitive())
        {
            throw new IllegalArgumentException("Class " + cls + " is not primitive");
        }

        int size = 0;

        if (cls.equals(byte.class))
        {
            size = sizeOfByte();
        } else if (cls.equals(short.class))
        {
            size = sizeOfShort();
        } else if (cls.equals(int.class))
        {
            size = sizeOfInt();
        } else if (cls.equals(long.class))
        {
            size = sizeOfLong();
        } else if (cls.equals(float.class))
        {
            size = sizeOfFloat();
        } else if (cls.equals(double.class))
        {
            size = sizeOfDouble();
        } else if (cls.equals(boolean.class))
        {
            size = sizeOfBoolean();
        } else if (cls.equals(char.class))
        {
            size = sizeOfChar();
        } else
        {
            throw new IllegalArgumentException("Primitive class " + cls + " is unknown");
        }

        return size;
    }

    public static int sizeOfByte()
    {
        return 1;
    }

    public static int sizeOfShort()
    {
        return 2;
    }

    public static int sizeOfInt()
    {
        return 4;
    }

    public static int sizeOfLong()
    {
        return 8;
    }

    public static int sizeOfFloat()
    {
        return 4;
    }

    public static int sizeOfDouble()
    {
        return 8;
    }

    public static int sizeOfBoolean()
    {
        return 1;
    }

    public static int sizeOfChar()
    {
        return 2;
    }

    /**
     * Writes the size trace of a sample node to standard output. The PrintWriter buffers its
     * output, so the flush before System.exit is what makes the trace appear.
     */
    public static void main(String[] args)
    {
        try
        {


            System.out.println("\n");


            Writer out = new PrintWriter(System.out);


            SizeUtilities.sizeOf(new RPTNode("AAA", 0L), out);



            out.write("-----------------------------------------\n");
            out.flush();
            System.exit(0);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
