package utils;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;

import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.swing.JOptionPane;

import widgets.DnDTextField;

/**
 * Static helpers shared by the views: unique names, frame placement, the drag-and-drop payload,
 * exception unwrapping and conversions between type names, classes and typed-in text.
 */
public class Utils {

    private static int uniqueId = 0;
    private static int location = 0;
    /**
     * The object being dragged; XObject.getTransferData sets it and every drop reads it.
     */
    private static Object clipboard;

    private static final HashMap primitives = new HashMap();
    private static final HashMap wrappers = new HashMap();
    static {
        Class types[] = {boolean.class, byte.class, char.class, short.class, int.class,
                         long.class, float.class, double.class, void.class};
        Class boxes[] = {Boolean.class, Byte.class, Character.class, Short.class, Integer.class,
                         Long.class, Float.class, Double.class, Void.class};
        for (int i = 0; i < types.length; i++) {
            primitives.put(types[i].getName(), types[i]);
            wrappers.put(types[i], boxes[i]);
        }
    }

    public static synchronized int getUniqueId() {
        return uniqueId++;
    }

    /**
     * The simple class name of "a.b.C" or "class a.b.C", followed by a unique id.
     */
    public static String generateName(String className) {
        String name = className.substring(className.lastIndexOf(' ') + 1);
        name = name.substring(name.lastIndexOf('.') + 1);
        return name + getUniqueId();
    }

    /**
     * Each new frame is placed 20 pixels lower and to the right of the last, restarting after ten.
     */
    public static synchronized Point getNextLocation() {
        int offset = (location++ % 10) * 20;
        return new Point(offset, offset);
    }

    public static synchronized Object getClipboardContents() {
        return clipboard;
    }

    public static synchronized void setClipboardContents(Object contents) {
        clipboard = contents;
    }

    /**
     * Unwraps invocation, MBean, reflection and runtime wrapper exceptions down to their cause.
     */
    public static Throwable getActualException(Throwable t) {
        Throwable cause = null;
        if (t instanceof InvocationTargetException) {
            cause = ((InvocationTargetException) t).getTargetException();
        } else if (t instanceof MBeanException) {
            cause = ((MBeanException) t).getTargetException();
        } else if (t instanceof ReflectionException) {
            cause = ((ReflectionException) t).getTargetException();
        } else if (t instanceof RuntimeMBeanException) {
            cause = ((RuntimeMBeanException) t).getTargetException();
        } else if (t instanceof RuntimeOperationsException) {
            cause = ((RuntimeOperationsException) t).getTargetException();
        } else if (t instanceof RuntimeErrorException) {
            cause = ((RuntimeErrorException) t).getTargetError();
        } else if (t instanceof UndeclaredThrowableException) {
            cause = ((UndeclaredThrowableException) t).getUndeclaredThrowable();
        }
        if (cause == null || cause == t) {
            return t;
        }
        return getActualException(cause);
    }

    /**
     * Class of a name as Class.getName gives it, primitives such as "int" included.
     */
    public static Class getClass(String name) throws ClassNotFoundException {
        if (primitives.containsKey(name)) {
            return (Class) primitives.get(name);
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * Array names in source form: "[I" gives "int[]" and "[Ljava.lang.String;" gives
     * "java.lang.String[]". Other names are returned as they are.
     */
    public static String getReadableClassName(String name) {
        if (name == null || !name.startsWith("[")) {
            return name;
        }
        try {
            Class c = getClass(name);
            String brackets = "";
            while (c.isArray()) {
                brackets += "[]";
                c = c.getComponentType();
            }
            return c.getName() + brackets;
        } catch (ClassNotFoundException e) {
            return name;
        }
    }

    /**
     * True for the types createObjectFromString can build from text: primitives, their wrappers,
     * String and classes with a public String constructor.
     */
    public static boolean isEditableType(String type) {
        try {
            Class c = getClass(type);
            if (c == void.class || c == Void.class) {
                return false;
            }
            if (c.isPrimitive() || wrappers.containsValue(c) || c == String.class) {
                return true;
            }
            c.getConstructor(new Class[] {String.class});
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Starting text of a parameter field of the given type.
     */
    public static String getDefaultValue(String type) {
        if (type.equals("boolean") || type.equals("java.lang.Boolean")) {
            return "false";
        }
        if (type.equals("char") || type.equals("java.lang.Character")) {
            return " ";
        }
        try {
            Class c = getClass(type);
            if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
                return "0";
            }
        } catch (ClassNotFoundException e) {
        }
        return "";
    }

    /**
     * Builds a value of the type from text: primitives and wrappers through their valueOf, a
     * char from the first character, anything else through its String constructor.
     */
    public static Object createObjectFromString(String type, String text) throws Exception {
        Class c = getClass(type);
        if (wrappers.containsKey(c)) {
            c = (Class) wrappers.get(c);
        }
        if (c == String.class || c == Object.class) {
            return text;
        }
        if (c == Character.class) {
            return new Character(text.charAt(0));
        }
        if (wrappers.containsValue(c)) {
            return c.getMethod("valueOf", new Class[] {String.class}).
                invoke(null, new Object[] {text.trim()});
        }
        return c.getConstructor(new Class[] {String.class}).newInstance(new Object[] {text});
    }

    /**
     * One argument per field: the object dropped on it, or else its text converted to the type
     * of the signature.
     */
    public static Object[] getParameters(DnDTextField fields[], String signature[])
        throws Exception {
        Object parameters[] = new Object[signature.length];
        for (int i = 0; i < signature.length; i++) {
            parameters[i] = fields[i].getObject();
            if (parameters[i] == null) {
                parameters[i] = createObjectFromString(signature[i], fields[i].getText());
            }
        }
        return parameters;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Only a gesture made with the left mouse button starts a drag.
     */
    public static boolean acceptDrag4337114WorkAround(DragGestureEvent e) {
        InputEvent trigger = e.getTriggerEvent();
        return (trigger instanceof MouseEvent) &&
            (trigger.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0;
    }

    /**
     * Runs before a dialog is queued from a drag-and-drop or event callback: flushes the pending
     * window system work first.
     */
    public static void do4261459WorkAround() {
        Toolkit.getDefaultToolkit().sync();
    }

    /**
     * Tells the user that the trial has ended; the caller then ends the program.
     */
    public static void expire() {
        String message = "The trial period of this program has ended.";
        System.out.println(message);
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, message, "Trial ended",
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Throwable t) {
            // the caller ends the program whether or not the dialog could be shown
        }
    }
}
