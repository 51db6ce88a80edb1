package ca.garbenia.musicboss;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Compares two beans by the value of a named no-argument getter, in ascending order. Strings are
 * compared without regard to case; other values must be Comparable.
 */
public class BeanComparator implements Comparator<Object> {
    private final Method getter;

    public BeanComparator( Class<?> beanClass, String getterName ) {
        try {
            getter = beanClass.getMethod( getterName );
        } catch ( NoSuchMethodException e ) {
            throw new IllegalArgumentException( e );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    public int compare( Object o1, Object o2 ) {
        try {
            Object v1 = getter.invoke( o1 );
            Object v2 = getter.invoke( o2 );
            if ( v1 instanceof String && v2 instanceof String )
                return ( ( String ) v1 ).compareToIgnoreCase( ( String ) v2 );
            return ( ( Comparable ) v1 ).compareTo( v2 );
        } catch ( IllegalAccessException | InvocationTargetException e ) {
            throw new RuntimeException( e );
        }
    }
}
