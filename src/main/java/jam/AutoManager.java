/*
 * Wraps an arbitrary object as a dynamic managed bean by reflection. The constructor scans the
 * class once and caches the description. It records public fields, every public method as an
 * operation, and getters and setters keyed by the name after their get, is or set prefix. Field
 * access looks the field up by name again on each call, and attribute access goes through the
 * recorded getter and setter maps. invoke resolves its method from the parameter type names. Every
 * method call goes through call(), which turns the method's own failure into an MBeanException and
 * any other reflective failure into a ReflectionException.
 */
package jam;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import utils.Utils;

/**
 * Manages a plain object as an MBean through reflection: its public fields are fields, its
 * getters and setters attributes, its public methods operations. With deep set, inherited public
 * members are managed too; otherwise only those the object's class declares.
 */
public class AutoManager implements AutoManagerInterface {

    /**
     * The managed instance; every get, set and invoke acts on it directly.
     */
    private Object object;
    private ExtendedMBeanInfo info;
    /**
     * Per attribute name, its getter and setter, either of which may be null.
     */
    private LinkedHashMap getters = new LinkedHashMap();
    /**
     * Setters keyed the same way as getters; a name may be in either map or in both.
     */
    private LinkedHashMap setters = new LinkedHashMap();

    public AutoManager(Object object, boolean deep) {
        this.object = object;
        Class c = object.getClass();

        ArrayList fields = new ArrayList();
        // getFields and getMethods return public members, including inherited ones. The declared
        // variants return the class's own members of any access, which is why both loops filter on
        // public.
        Field declaredFields[] = deep ? c.getFields() : c.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; i++) {
            int modifiers = declaredFields[i].getModifiers();
            if (Modifier.isPublic(modifiers)) {
                // A final field gets false in the last flag, the one that separates final fields
                // from the rest. Its toString, such as "public int pkg.C.count", is the
                // description.
                fields.add(new MBeanFieldInfo(declaredFields[i].getName(),
                                              declaredFields[i].getType().getName(),
                                              declaredFields[i].toString(), modifiers, true,
                                              !Modifier.isFinal(modifiers)));
            }
        }

        ArrayList operations = new ArrayList();
        Method methods[] = deep ? c.getMethods() : c.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!Modifier.isPublic(m.getModifiers())) {
                continue;
            }
            // Getters and setters are listed as operations too, so they can also be called through
            // invoke.
            operations.add(new MBeanOperationInfo(m.toString(), m));
            String name = m.getName();
            int parameters = m.getParameterTypes().length;
            // getCount with no parameters and a non-void result is the getter of "Count". isX
            // counts only with a primitive boolean result, and setX needs exactly one parameter. A
            // later method with the same derived name replaces the earlier one in its map.
            // Overloaded setCount(int) and setCount(long), for example, leave whichever one
            // reflection lists last.
            if (parameters == 0 && name.startsWith("get") && name.length() > 3 &&
                m.getReturnType() != void.class) {
                getters.put(name.substring(3), m);
            } else if (parameters == 0 && name.startsWith("is") && name.length() > 2 &&
                       m.getReturnType() == boolean.class) {
                getters.put(name.substring(2), m);
            } else if (parameters == 1 && name.startsWith("set") && name.length() > 3) {
                setters.put(name.substring(3), m);
            }
        }

        LinkedHashMap attributes = new LinkedHashMap();
        // Getter names come first, then setter names. A name in both maps appears twice here, but
        // putting it into the LinkedHashMap again keeps its first position, so each attribute is
        // listed once.
        ArrayList names = new ArrayList(getters.keySet());
        names.addAll(setters.keySet());
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            Method getter = (Method) getters.get(name);
            Method setter = (Method) setters.get(name);
            // The type comes from the getter's result when there is a getter, otherwise from the
            // setter's single parameter. A name is here only if one of the two exists, so the
            // setter is never null on this branch.
            String type = getter != null ? getter.getReturnType().getName() :
                setter.getParameterTypes()[0].getName();
            attributes.put(name, new MBeanAttributeInfo(name, type, name, getter != null,
                setter != null, getter != null && getter.getName().startsWith("is")));
        }

        // Only public constructors, whether or not deep is set.
        Constructor constructors[] = c.getConstructors();
        MBeanConstructorInfo constructorInfos[] = new MBeanConstructorInfo[constructors.length];
        for (int i = 0; i < constructors.length; i++) {
            constructorInfos[i] = new MBeanConstructorInfo(constructors[i].toString(),
                                                           constructors[i]);
        }

        info = new ExtendedMBeanInfo(c.getName(), "Automanaged " + c.getName(),
            (MBeanFieldInfo[]) fields.toArray(new MBeanFieldInfo[0]),
            (MBeanAttributeInfo[]) attributes.values().toArray(new MBeanAttributeInfo[0]),
            constructorInfos,
            (MBeanOperationInfo[]) operations.toArray(new MBeanOperationInfo[0]),
            new MBeanNotificationInfo[0]);
    }

    /**
     * Class.getField finds public fields only, inherited ones included, whatever deep was at
     * construction.
     */
    private Field field(String fieldName) throws AttributeNotFoundException {
        try {
            return object.getClass().getField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new AttributeNotFoundException(fieldName);
        }
    }

    public Object getField(String fieldName)
        throws AttributeNotFoundException, ReflectionException {
        try {
            return field(fieldName).get(object);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e, fieldName);
        }
    }

    public void setField(Attribute field)
        throws AttributeNotFoundException, InvalidAttributeValueException {
        try {
            // Field.set throws IllegalAccessException for a final field and
            // IllegalArgumentException for a value that does not fit its type. Both come out as
            // InvalidAttributeValueException.
            field(field.getName()).set(object, field.getValue());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new InvalidAttributeValueException(e.toString());
        }
    }

    /**
     * Calls a method on the object; a failure of the method itself comes as an MBeanException.
     */
    private Object call(Method m, Object params[]) throws MBeanException, ReflectionException {
        try {
            return m.invoke(object, params);
        } catch (InvocationTargetException e) {
            // MBeanException can wrap only an Exception. When the target is an Error, the
            // InvocationTargetException is wrapped instead, still with the target's text as the
            // message.
            Throwable target = e.getTargetException();
            throw new MBeanException(target instanceof Exception ? (Exception) target : e,
                                     target.toString());
        } catch (Exception e) {
            // Any other failure, such as a wrong argument count or type or denied access, is
            // reported as a ReflectionException naming the method.
            throw new ReflectionException(e, m.toString());
        }
    }

    public Object getAttribute(String attribute)
        throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method getter = (Method) getters.get(attribute);
        if (getter == null) {
            throw new AttributeNotFoundException(attribute);
        }
        // A getter takes no arguments, and Method.invoke accepts a null argument array for that.
        return call(getter, null);
    }

    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
               ReflectionException {
        Method setter = (Method) setters.get(attribute.getName());
        if (setter == null) {
            throw new AttributeNotFoundException(attribute.getName());
        }
        call(setter, new Object[] {attribute.getValue()});
    }

    public AttributeList getAttributes(String attributes[]) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.length; i++) {
            try {
                // An attribute that cannot be read is left out rather than added as null, so the
                // result can be shorter than the request. getFields, by contrast, keeps every
                // name.
                list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
            } catch (Exception e) {
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList set = new AttributeList();
        for (int i = 0; i < attributes.size(); i++) {
            try {
                setAttribute((Attribute) attributes.get(i));
                // Only attributes whose setter ran without throwing are returned.
                set.add(attributes.get(i));
            } catch (Exception e) {
            }
        }
        return set;
    }

    /**
     * Finds the public method by name and parameter type names; a null signature means none.
     */
    public Object invoke(String actionName, Object params[], String signature[])
        throws MBeanException, ReflectionException {
        Method m;
        try {
            // Utils.getClass resolves each type name. An unresolvable name, or no public method
            // matching name and types, becomes a ReflectionException. getMethod also finds
            // inherited public methods.
            Class types[] = new Class[signature == null ? 0 : signature.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = Utils.getClass(signature[i]);
            }
            m = object.getClass().getMethod(actionName, types);
        } catch (Exception e) {
            throw new ReflectionException(e, actionName);
        }
        // params goes to the method unchanged. A mismatch with the signature surfaces from
        // Method.invoke as a ReflectionException.
        return call(m, params);
    }

    public MBeanInfo getMBeanInfo() {
        return info;
    }
}
