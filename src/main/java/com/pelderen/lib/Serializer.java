package com.pelderen.lib;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.logging.Logger;

public class Serializer
{
	private static final Logger LOGGER = Logger.getLogger("global");

    /*************************************
     *
     *  Writing objects to byte arrays
     * 
     *************************************/

    private String mIndent = "";

    public byte[] toByteArray(Object object)
    {
    	// Reset per call so a call that stopped early does not shift the next output.
    	mIndent = "";
        StringBuilder text = new StringBuilder();
        
        if (Collection.class.isAssignableFrom(object.getClass()))
        {
        	writeArray(text, object, "");
        }
        else
        {
        	writeObject(text, object, "");
        }

        // remove final comma
        if(text.charAt(text.length() - 1) == ',')
        {
        	text.deleteCharAt(text.length() - 1);
        }

        // getBytes uses the platform default charset, which the reader decodes the bytes with too.
        return text.toString().getBytes();
    }

    private void writeObject(StringBuilder text, Object object, String name)
    {
        if (name.length() > 0)
        {
        	text.append("\r\n" + mIndent + "\"" + name + "\": {");
        }
        else
        {
        	text.append(mIndent + "{");        	
        }

        // Two spaces per nesting level, removed again on close. The indentation is instance state,
        // so concurrent calls on one instance interleave it.
        mIndent += "  ";

        Class<?> fieldType;
        Class<?>objectClass = object.getClass();
        for (Field field: objectClass.getDeclaredFields())
        {
        	// Final fields are skipped
        	if(Modifier.isFinal(field.getModifiers()))
        	{
        		continue;
        	}

            fieldType = field.getType();

            boolean isCollection = Collection.class.isAssignableFrom(fieldType);
            boolean isString = String.class.isAssignableFrom(fieldType);
            boolean isNumber = Number.class.isAssignableFrom(fieldType);
            boolean isBoolean = Boolean.class.isAssignableFrom(fieldType);
            boolean isEnum = Enum.class.isAssignableFrom(fieldType);
            boolean isObject = Object.class.isAssignableFrom(fieldType);
            boolean isPrimitive = fieldType.isPrimitive();
            try
            {
                field.setAccessible(true);
                Object obj = field.get(object);
                // A null field is not written, so the reader leaves the target's field as it is.
                if(obj == null)
                {
                	continue;
                }

                String fieldName = field.getName();
                
                if(isCollection)
                {
                	writeArray(text, obj, fieldName);
                }
                else if(isString)
                {
                	writeString(text, obj, fieldName);
                }
                else if(isNumber)
                {
                	writeNumber(text, obj, fieldName);
                }
                else if(isBoolean)
                {
                	writeBoolean(text, obj, fieldName);
                }
                else if(isEnum)
                {
                	writeEnum(text, obj, fieldName);
                }
                else if(isObject)
                {
                	writeObject(text, obj, fieldName);
                }
                else if(isPrimitive)
                {
                	writePrimitive(text, obj, fieldName);
                }

            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        // remove final comma
        if(text.charAt(text.length() - 1) == ',')
        {
        	text.deleteCharAt(text.length() - 1);
        }

        mIndent = mIndent.substring(0, mIndent.length() - 2);

        text.append("\r\n" + mIndent + "},");
    }

    private void writeBoolean(StringBuilder text, Object object, String name)
    {
    	text.append("\r\n" + mIndent + "\"" + name + "\": " + object + ",");
    }

    private void writeEnum(StringBuilder text, Object object, String name)
    {
		// Enum names are written without quotes; the reader accepts either form.
		text.append("\r\n" + mIndent + "\"" + name + "\": " + ((Enum<?>) object).name() + ",");    	
    }

    private void writeNumber(StringBuilder text, Object object, String name)
    {
    	text.append("\r\n" + mIndent + "\"" + name + "\": " + object + ",");
    }

    private void writeString(StringBuilder text, Object object, String name)
    {
    	// The string is written as is, but for each quote in it, which is doubled.
    	text.append("\r\n" + mIndent + "\"" + name + "\": \"" + ((String) object).replace("\"", "\"\"") + "\",");
    }

    private void writeArray(StringBuilder text, Object object, String name)
    {
        if (name.length() > 0)
        {
        	text.append("\r\n" + mIndent + "\"" + name + "\": [");
        }
        else
        {
        	text.append(mIndent + "[");        	
        }
        mIndent += "  ";
        
        // Strings and numbers are written as plain values, other elements as objects with their
        // declared fields.
        for (Object listObject : (Collection<?>) object)
        {
        	text.append("\r\n");
        	if(listObject instanceof String)
        	{
        		text.append(mIndent + "\"" + ((String) listObject).replace("\"", "\"\"") + "\",");
        	}
        	else if(listObject instanceof Number)
        	{
        		text.append(mIndent + listObject + ",");
        	}
        	else
        	{
        		writeObject(text, listObject, "");
        	}
        }
        
        // remove final comma
        if(text.charAt(text.length() - 1) == ',')
        {
        	text.deleteCharAt(text.length() - 1);
        }

        mIndent = mIndent.substring(0, mIndent.length() - 2);

        text.append("\r\n" + mIndent + "],");
    }

    private void writePrimitive(StringBuilder text, Object object, String name)
    {
    	text.append("\r\n" + mIndent + "\"" + name + "\": " + object + ",");    	
    }



    /*************************************
     *
     *  Reading objects from byte arrays
     * 
     *************************************/

    private class Reader
    {
    	private String mString = "";
    	private int mIndex = 0;

    	private Reader(String text)
    	{
    		mString = text;
    	}

    	/**
    	 * Reading past the end of the text throws StringIndexOutOfBoundsException from charAt,
    	 * which fromByteArray catches and reports as false.
    	 */
    	private char getNextChar()
    	{
    		return mString.charAt(mIndex++);
    	}
    	
    	private char peekNextChar()
    	{
    		return mString.charAt(mIndex);
    	}
    	
    	private void shiftPointer(int amount)
    	{
    		mIndex += amount;
    	}
    	
    	@Override
    	public String toString()
    	{
    		return mString.substring(mIndex);
    	}
    }
    
    public boolean fromByteArray(Object object, Class<?> identifier, byte[] buffer)
    {
    	return fromByteArray(object, buffer, 0, buffer.length);
    }

    @SuppressWarnings("unchecked")
	public boolean fromByteArray(Object object, byte[] buffer, int offset, int count)
    {
    	mIndent = "";
        
    	Reader text = new Reader(createTrimmedString(buffer, offset, count));

        try
        {
        	if (Collection.class.isAssignableFrom(object.getClass()))
            {
            	// The element type of a generic collection is not available at runtime,
        		// so it is asked from the collection via reflection
        		try
        		{
        			// The collection must offer a public getGenericTypeString() returning a string
        			// with the element class between '<' and '>'. A failure here is logged and
        			// the method returns false.
        			Method getGenericTypeMethod = object.getClass().getMethod("getGenericTypeString");
        			getGenericTypeMethod.setAccessible(true);
        			readArray((Collection<Object>)object, getGenericTypeName((String)getGenericTypeMethod.invoke(object)), text);
				}
        		catch (NoSuchMethodException | SecurityException | InvocationTargetException e)
        		{
        			LOGGER.warning("Missing function \"public String getGenericTypeString() {return getClass().getGenericSuperclass().toString();})\" on array");
					e.printStackTrace();
					return false;
				}
            }
            else
            {
            	readObject(object, text);
            }
        }
        catch (IOException | IllegalAccessException | IllegalArgumentException | StringIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * Turns the buffer into the compact text the reader walks. Quote characters are dropped,
     * spaces are kept only inside quotes, and CR and LF are dropped everywhere. The bytes are
     * decoded with the platform default charset, as toByteArray wrote them, so "a b": "x y" becomes
     * a b:x y. Inside quotes a doubled quote stands for one quote, and a quote, ',', '}', ']' or '\'
     * is marked with a '\' so that parseValue keeps it: "a": "x, ""y""" becomes a:x\, \"y\".
     */
    private String createTrimmedString(byte[] buffer, int offset, int count)
	{
		String trimmedText = "";
		boolean insideQuotes = false;
		char character;
		String source = new String(buffer, offset, count);
		
		// Remove quotes, line breaks and spaces outside quotes
		for(int index = 0; index < source.length(); ++index)
		{
			character = source.charAt(index);
			if((character == '"') && insideQuotes && source.startsWith("\"\"", index))
			{
				trimmedText += "\\\"";
				++index;
			}
			else if(character == '"')
			{
				insideQuotes = !insideQuotes;
			}
			else if(insideQuotes && (",}]\\".indexOf(character) >= 0))
			{
				trimmedText += "\\" + character;
			}
			else if(((insideQuotes == true) || (character != ' ')) && (character != '\r') && (character != '\n'))
			{
				trimmedText += character;
			}
		}
		
		return trimmedText;
	}
    
    /**
     * Fills the fields of an existing instance. Characters pile up in rawKey until a ':' marks the
     * end of a key. The char after the ':' decides whether the value is an array, an object or a
     * plain value. A '}' met while looking for a key ends this object.
     */
    void readObject(Object object, Reader text) throws IOException, IllegalAccessException, IllegalArgumentException
    {
    	mIndent += "  ";
        
        Class<?> objectClass = object.getClass();

        char character;
        String rawKey;

        while(true)
        {
        	rawKey = "";
        	
        	boolean isArray = false;
        	boolean isValue = false;
        	boolean isObject = false;

        	// Read to next key
        	while(true)
        	{
        		character = text.getNextChar();
        		if(character == ':')
        		{
        			// Key found, get identifiers
        			character = text.peekNextChar();
        			if(character == '[')
        			{
        				isArray = true;
        			}
        			else if(character == '{')
        			{
        				isObject = true;
        			}
        			else
        			{
        				isValue = true;
        			}

        			// Strip brackets, quotation marks, commas and whitespace
        			String key = trimName(rawKey);
        			
        			for(Field field: objectClass.getDeclaredFields())
            		{
        				// Keys match field names exactly, and final fields are skipped, as the
        				// writer skips them too.
        				if((field.getName().compareTo(key) == 0)
        				&& !Modifier.isFinal(field.getModifiers()))
        				{
	        				Class<?> fieldType = field.getType();
	
	        	            boolean isCollection = Collection.class.isAssignableFrom(fieldType);
	        	            boolean isString = String.class.isAssignableFrom(fieldType);
	        	            boolean isNumber = Number.class.isAssignableFrom(fieldType);	        	            
	        	            boolean isBoolean = Boolean.class.isAssignableFrom(fieldType);
	        	            boolean isEnum = Enum.class.isAssignableFrom(fieldType);
	        	            boolean isObjectType = Object.class.isAssignableFrom(fieldType);
	        	            boolean isPrimitive = fieldType.isPrimitive();

        	                field.setAccessible(true);

        	                if (isPrimitive)
        	                {
        	                	if(isValue)
        	                	{
        	                		readPrimitive(object, text, field, fieldType);
        	                	}
        	                	else
        	                	{
        	                		LOGGER.info("Not a primitive");
        	                	}
        	                }
        	                else if (isNumber)
        	                {
        	                	if(isValue)
        	                	{
	        	                	// The wrapper types are parsed as their primitive and boxed by
	        	                	// Field.set; a BigDecimal is made from its text.
	        	                	if(Integer.class.equals(fieldType))
	        	                	{
	        	                		readPrimitive(object, text, field, int.class);
	        	                	}
	        	                	if(Long.class.equals(fieldType))
	        	                	{
	        	                		readPrimitive(object, text, field, long.class);
	        	                	}
	        	                	if(Float.class.equals(fieldType))
	        	                	{
	        	                		readPrimitive(object, text, field, float.class);
	        	                	}
	        	                	if(Double.class.equals(fieldType))
	        	                	{
	        	                		readPrimitive(object, text, field, double.class);
	        	                	}
	        	                	if(Short.class.equals(fieldType))
	        	                	{
	        	                		readPrimitive(object, text, field, short.class);
	        	                	}
	        	                	if(Byte.class.equals(fieldType))
	        	                	{
	        	                		readPrimitive(object, text, field, byte.class);
	        	                	}
	        	                	if(BigDecimal.class.equals(fieldType))
	        	                	{
	        	                		field.set(object, new BigDecimal(parseValue(text)));
	        	                	}
        	                	}
        	                	else
        	                	{
        	                		LOGGER.info("Not a number");
        	                	}
        	                }
        	                else if(isString)
        	                {
		                   		readString(object, text, field, fieldType);
        	                }
        	                else if (isCollection)
        	                {
        	                	if(isArray)
        	                	{
        	                		// The collection field must already hold an instance; elements
        	                		// are added to it.
        	                		readArray((Collection<?>)field.get(object),
        	                				  getGenericTypeName(field.getGenericType().toString()), text);
        	                	}
        	                	else
        	                	{
        	                		LOGGER.info("Not an array");
        	                	}
        	                }
        					else if(isBoolean)
        					{
        		                readPrimitive(object, text, field, boolean.class);
        					}
        					else if(isEnum)
        					{
        						readEnum(object, text, field, fieldType);
        					}
        	                else if(isObjectType)
        	                {
        	                	if(isObject)
        	                	{
        	                		// The nested object is not created here; the field must
        	                		// already hold an instance, which is filled in place.
        	                		readObject(field.get(object), text);
        	                	}
        	                	else
        	                	{
        	                		LOGGER.info("Not an object");
        	                	}
        	                }
        					break;
            			}
            		}
        			
        			// Key has been read and the value has been stored in the object or ignored
        			break;
        		}
        		else if(character == '}')
        		{
        			// End of object found
        			mIndent = mIndent.substring(0, mIndent.length() - 2);
        			return;
        		}
        		rawKey += character;
        	}
        }
   	}
    
    /**
     * Takes the text between the first '<' and the first '>'. For example
     * "java.util.ArrayList<com.x.Item>" gives "com.x.Item".
     */
    private String getGenericTypeName(String genericName)
    {
    	String genericType = genericName;
    	genericType = genericType.substring(genericType.indexOf('<') + 1);            			
        genericType = genericType.substring(0, genericType.indexOf('>'));
    	return genericType;
    }      

    /**
     * Expects '[' as the next char and otherwise returns after consuming it. Each loop pass
     * consumes one char: the element's '{', the ',' between elements, or the first char of a string
     * or number, which parseValue then reads again with the rest of it. ']' ends the array.
     */
    void readArray(Collection<?> list, String classType, Reader text) throws IOException,
    																             IllegalAccessException,
    																             IllegalArgumentException
    {
    	char character = text.getNextChar();
		if(character != '[')
		{
			return;
		}

    	mIndent += "  ";

    	while(true)
        {
    		character = text.getNextChar();
    		if(character == ']')
    		{
    			// End of array found
    			mIndent = mIndent.substring(0, mIndent.length() - 2);
    			return;
    		}

            try
            {
            	Class<?> arrayGenericType = Class.forName(classType);
            	// Strings and numbers are made from their text. Other elements need a public no-argument
            	// constructor. Each one is added to the list before its fields are read, so the list
            	// holds the same instance that readObject fills.
            	boolean isValue = String.class.equals(arrayGenericType) || Number.class.isAssignableFrom(arrayGenericType);
            	Object object;
            	if(isValue)
            	{
            		text.shiftPointer(-1);
            		object = arrayGenericType.getConstructor(String.class).newInstance(parseValue(text));
            	}
            	else
            	{
            		object = arrayGenericType.newInstance();
            	}

            	Method listAdd = Collection.class.getDeclaredMethod("add", new Class<?>[]{Object.class});
            	listAdd.invoke(list, object);

            	if(!isValue)
            	{
            		readObject(object, text);
            	}
            }
            catch (ClassNotFoundException | InstantiationException | NoSuchMethodException | InvocationTargetException e)
            {
	            e.printStackTrace();
            }    
    	}
   	}
    
    private String trimName(String name)
    {
    	String trimmedName = "";
    	for(char character : name.toCharArray())
    	{
    		if((character != '{')
    				&& (character != ' ')
					&& (character != '\r')
					&& (character != '\n')
					&& (character != '"')
					&& (character != ','))
    		{
    			trimmedName += character;
    		}
    	}
    	return trimmedName;
    }
    
    /**
     * Reads up to the next ',', '}' or ']' that is not marked with a '\'. A ',' is consumed. A
     * closing bracket is pushed back so the enclosing readObject or readArray sees the end.
     */
    private String parseValue(Reader text)
    {
    	char character;
    	String value = "";
    	
    	while(true)
    	{
    		character = text.getNextChar();
    		if(character == '\\')
    		{
    			value += text.getNextChar();
    			continue;
    		}
    		if(character == '}')
    		{
    			text.shiftPointer(-1);
    			return value;
    		}
    		else if(character == ']')
    		{
    			text.shiftPointer(-1);
    			return value;
    		}
    		else if(character == ',')
    		{
    			return value;
    		}
    		if(character == '"')
    		{
    			continue;
    		}
    		value += character;
    	}
    }

    private void readPrimitive(Object object, Reader text, Field field, Class<?> fieldType) throws IOException, IllegalAccessException, IllegalArgumentException
    {
        int radix = 10;

		String value = parseValue(text);

		// "0x" switches to base 16, but only the short, int and long branches pass the radix, for
		// example "0x1F" gives 31.
		if (value.startsWith("0x"))
		{
			radix = 16;
			value = value.substring(2);
		}

        if (boolean.class.equals(fieldType))
        {
	        field.set(object, new Boolean(value));
        }
        else if (byte.class.equals(fieldType))
        {
	        field.set(object, new Byte(value));
        }
        else if (char.class.equals(fieldType))
        {
	        field.set(object, new Character(value.charAt(0)));
        }
        else if (short.class.equals(fieldType))
        {
	        field.set(object, Short.parseShort(value, radix));
        }
        else if (int.class.equals(fieldType))
        {
	        field.set(object, Integer.parseInt(value, radix));
        }
        else if (long.class.equals(fieldType))
        {
	        field.set(object, Long.parseLong(value, radix));
        }
        else if (float.class.equals(fieldType))
        {
	        field.set(object, new Float(value));
        }
        else if (double.class.equals(fieldType))
        {
	        field.set(object, new Double(value));
        }
    }
    
	@SuppressWarnings("unchecked")
	private void readEnum(Object object, Reader text, Field field, Class<?> fieldType) throws IOException, IllegalAccessException, IllegalArgumentException
	{
		String enumValueName = parseValue(text);
		try 
		{
			// The declared field type is tried first. If that throws, the object's getEnumClass()
			// supplies the enum class. Unknown names also land in the fallback.
			Enum<?> enumValue = Enum.valueOf((Class<Enum>) field.getType(), enumValueName);
			field.set(object, enumValue);
		}
		catch(Exception e)
		{
			// Fall back to the enum class reported by the object via reflection
    		try
    		{
    			Method getEnumTypeMethod = object.getClass().getMethod("getEnumClass");
    			getEnumTypeMethod.setAccessible(true);
    			Class<Enum> enumType = (Class<Enum>)getEnumTypeMethod.invoke(object);
    			Enum<?> enumValue = Enum.valueOf(enumType, enumValueName);
    			field.set(object, enumValue);
			}
    		catch (NoSuchMethodException | SecurityException | InvocationTargetException exception)
    		{
    			LOGGER.warning("Missing function \"public String getEnumTypeString() {return getClass().getGenericSuperclass().toString();})\" on array");
    			exception.printStackTrace();
			}
		}
	}

    private void readString(Object object, Reader text, Field field, Class<?> fieldType) throws IOException, IllegalAccessException, IllegalArgumentException
	{
		String value = parseValue(text);
		field.set(object, value);
	}
}
