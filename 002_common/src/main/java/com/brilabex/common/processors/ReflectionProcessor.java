/*
 * Binds a named service to a public method of a given class by reflection, then calls that method
 * with arguments drawn by name from a value collection. The constructor records the method, its
 * parameter names, base types and default values from each parameter's BrilabexServiceParameter
 * annotation and the service definition. processService reads that state to build the argument
 * list, invoke the method on a supplied provider and wrap the result in an InfoTable. The
 * constructor must succeed before processService is used, since binding failure throws.
 */
package com.brilabex.common.processors;

import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionProcessor
{
    private Class<?> _class = null;
    private Class<?>[] _parameterTypes = null;
    private String[] _parameterNames = new String[0];
    private BaseTypes[] _baseTypes = new BaseTypes[0];
    private Object[] _defaultValues = new Object[0];
    private BaseTypes _resultType = BaseTypes.NOTHING;
    private String _resultName = "";
    private Method _method = null;

    public ReflectionProcessor(Class<?> c, ServiceDefinition serviceDefinition) throws Exception
    {
        _class = c;
        // getMethods lists public methods, inherited ones included, and the first whose name
        // equals the service name is bound; overloads are not told apart.
        Method[] methods = _class.getMethods();
        int count = methods.length;
        for (int i = 0; i < count; i++)
        {
            Method m = methods[i];
            if (m.getName().equals(serviceDefinition.getName()) == false)
            {
                continue;
            }
            _method = m;
            _method.setAccessible(true);

            _parameterTypes = _method.getParameterTypes();
            _parameterNames = new String[_parameterTypes.length];
            _baseTypes = new BaseTypes[_parameterTypes.length];
            _defaultValues = new Object[_parameterTypes.length];

            FieldDefinition result = serviceDefinition.getResultType();
            if (result != null)
            {
                this._resultType = result.getBaseType();
                this._resultName = result.getName();
            }
            else
            {
                this._resultType = BaseTypes.NOTHING;
                // With no result definition the result type stays NOTHING, so processService never
                // builds a result table from a plain return value.
                this._resultName = "???";
            }
            Annotation[][] parameterAnnotations = m.getParameterAnnotations();
            // argIndex counts every method parameter, annotated or not, so the arrays stay aligned
            // with the method's positional parameters.
            int argIndex = 0;

            for (Annotation[] annotations : parameterAnnotations)
            {
                for (Annotation annotation : annotations)
                {
                    if (annotation instanceof BrilabexServiceParameter)
                    {
                        BrilabexServiceParameter paramAnnotation = (BrilabexServiceParameter) annotation;

                        _parameterNames[argIndex] = paramAnnotation.name();
                        _baseTypes[argIndex] = BaseTypes.valueOf(paramAnnotation.baseType());

                        FieldDefinition fd = serviceDefinition.getParameters().getFieldDefinition(_parameterNames[argIndex]);
                        if (fd != null)
                        {
                            // The default is cloned before its value is taken, so later use of the
                            // stored value is separate from the definition's own default object.
                            if (fd.getDefaultValue() != null)
                                _defaultValues[argIndex] = fd.getDefaultValue().clone().getValue();
                            else
                                _defaultValues[argIndex] = null;
                        }
                        else
                        {
                            _defaultValues[argIndex] = null;
                        }
                    }
                }
                argIndex++;
            }
            // Only the first matching method is processed; the loop ends here.
            break;
        }

        if (_method == null)
        {
            throw new Exception("Unable to bind service [" + serviceDefinition.getName() + "] to method on class [" + c.getName() + "]");
        }
    }

    public InfoTable processService(Object serviceProvider, ValueCollection params) throws Exception
    {
        // When params is null every argument stays null.
        Object[] arglist = new Object[_parameterTypes.length];
        if (params != null)
        {
            for (int i = 0; i < _parameterNames.length; i++)
            {
                Object oValue = params.getValue(_parameterNames[i]);
                if (oValue != null)
                {
                    arglist[i] = _parameterTypes[i].cast(BaseTypes.ConvertToPrimitive(oValue, _baseTypes[i]).getValue());
                }
                else
                {
                    // A missing or null input falls back to the definition's default, and then to
                    // null.
                    oValue = _defaultValues[i];
                    if (oValue != null)
                    {
                        arglist[i] = _parameterTypes[i].cast(oValue);
                    }
                    else
                    {
                        arglist[i] = _parameterTypes[i].cast(null);
                    }
                }
            }
        }
        Object returnValue = null;
        try
        {
            returnValue = _method.invoke(serviceProvider, arglist);
        }
        catch (InvocationTargetException eInvoke)
        {
            // The target method's own throwable is unwrapped so callers see the real failure
            // rather than the reflection wrapper.
            Throwable cause = eInvoke.getCause();

            if (serviceProvider instanceof RootEntity)
            {
                RootEntity re = (RootEntity) serviceProvider;
                // For extension objects, linkage errors, verify errors and NullPointerException
                // are reported as ReflectionProcessorExtensionException, keeping them apart from
                // ordinary service failures.
                if (re.isExtensionObject() && (cause instanceof NoClassDefFoundError || cause instanceof IllegalAccessError || cause instanceof VerifyError || cause instanceof NoSuchMethodError || cause instanceof NullPointerException))
                {
                    throw new ReflectionProcessorExtensionException(cause.getMessage(), cause);
                }
            }
            if (cause instanceof Exception)
                throw (Exception) cause;
            // A cause that is an Error but not an Exception is rethrown as a plain Exception
            // carrying only its message.
            throw new Exception(cause.getMessage());
        }
        // A null return, such as from a void method, becomes an empty InfoTable.
        if (returnValue == null)
        {
            return new InfoTable();
        }
        if (returnValue instanceof InfoTable)
        {
            return (InfoTable) returnValue;
        }

        // Any other value is converted to the declared result type and wrapped under the result
        // name; for example, a returned number with result name "result" yields a one-value table
        // keyed "result".
        if (_resultType != BaseTypes.NOTHING)
        {
            IPrimitiveType returnObject = BaseTypes.ConvertToPrimitive(returnValue, _resultType);
            return InfoTableUtilities.createInfoTableFromPrimitive(_resultName, returnObject);
        }
        return new InfoTable();
    }
}
