package com.dalbetro.japppipe;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Mutable text backed by a StringBuilder. All range arguments use the StringBuilder rules and
 * throw StringIndexOutOfBoundsException when out of bounds.
 */
public class ADString
{
    private StringBuilder _internalString;

    public ADString(int size)
    {
        ADLog.d(this, "asapppipe", "creating java ADString!!!");
        _internalString = new StringBuilder(size);
    }
    
    public ADString(String string)
    {
        ADLog.d(this, "asapppipe", "creating java ADString from string " + string);
        _internalString = new StringBuilder(string);
    }
    
    public ADString(ADString string)
    {
        ADLog.d(this, "asapppipe", "creating java ADString from ADString " + string);
        _internalString = new StringBuilder(string.toString());
    }
    
    // Loads the string from the assets; if that fails, from the app's private files.
    public ADString(ADString fileName, boolean isAsset)
    {
        // Tries the app assets first, then the app's private files. If both fail, _internalString
        // stays null: loaded() returns false, most methods throw NullPointerException, and
        // toString falls back to Object's form.
        ADLog.i(this, "asapppipe", "creating java ADString from file named " + fileName);
        InputStream inputStream = null;
        
        try
        {
            try
            {
                inputStream = ADMainActivity.getMainActivity().getAssets().open(fileName.toString());
                _internalString = new StringBuilder(ADString.readFromFile(inputStream));
                return;
            }
            catch (IOException e)
            {
                // not readable as an asset, fall back to the private files
            }
            
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
            
            inputStream = ADMainActivity.getMainActivity().openFileInput(fileName.toString());
            _internalString = new StringBuilder(ADString.readFromFile(inputStream));
        }
        catch (IOException e)
        {
            ADLog.w(null, "asapppipe", "Generic error while reading from file:" + e.getMessage());
            _internalString = null;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    
    public ADString(byte[] bytes)
    {
        String temp = null;
        
        try
        {
            // Decodes as UTF-8. The platform default is used only if that charset is unavailable.
            temp = new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            temp = new String(bytes);
        }
        
        _internalString = new StringBuilder(temp);
    }
    
    public ADString(char c)
    {
        _internalString = new StringBuilder(String.valueOf(c));
    }
    
    public ADString(CharSequence cs)
    {
        ADLog.d(this, "asapppipe", "creating java ADString from charSeq " + cs);
        _internalString = new StringBuilder(cs);
    }
    
    public ADString(ADString aString, int start, int length)
    {
        this(aString.subString(start, length));
    }
    
    // Returns YES if the string has loaded from a file. Otherwise returns NO.
    public boolean loaded()
    {
        return _internalString != null;
    }
    
    // Returns the string converted to a character array.
    public char[] getCharacters()
    {
        return _internalString.toString().toCharArray();
    }
    
    // Returns the string encoded as UTF-8, or in the platform default encoding if UTF-8 is unavailable.
    public byte[] getBytes()
    {
        byte[] bytes = null;
        
        try
        {
            bytes = _internalString.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = _internalString.toString().getBytes();
        }
        
        return bytes;
    }
    
    // Determines if the string starts with a given pattern.
    public boolean startsWith(ADString prefix)
    {
        return startsWith(prefix.toString());
    }

    public boolean startsWith(String prefix)
    {
        // The length check comes first so substring cannot run past the end. An empty prefix
        // always matches.
        return _internalString.length() >= prefix.length()
                && _internalString.substring(0, prefix.length()).
                equals(prefix);
    }
    
    // Copy the contents of another string into this one.
    public void copy(ADString source)
    {
        _internalString = new StringBuilder(source.toString());
    }
    
    // Determine if two strings are equal.
    public boolean isEqual(ADString anotherString)
    {
        return isEqualToString(anotherString);
    }
    
    /* Sets total number of characters in a string.
       If the integer is larger than the length, the string is filled with Ascii NULL (0x0).
       If the integer is smaller than the length, excess characters are truncated. */
    public void setLength(int newLength)
    {
        _internalString.setLength(newLength);
    }
    
    // Returns the length of the string.
    public int length()
    {
        return _internalString.length();
    }
    
    // Returns the first occurrence of the given character in this string or -1 if
    // the character is not found.
    public int indexOfCharacter(char c, int searchRangeStart, int searchRangeLen)
    {
        if(searchRangeLen < 0)
        {
            // A negative length searches from searchRangeStart to the end.
            searchRangeLen = _internalString.length() - searchRangeStart;
        }
        
        /* identifies only the substring that should be looked into */
        String subStr = _internalString.substring(searchRangeStart, searchRangeStart+searchRangeLen);
        // The index is relative to searchRangeStart. For "abcabc", 'c' and start 3, it returns 2,
        // not 5.
        return subStr.indexOf(String.valueOf(c));
    }
    
    // Returns the first occurrence of the provided string or -1 if
    // the string is not found.
    public int indexOfString(ADString aString)
    {
        return _internalString.indexOf(aString.toString());
    }
    
    public int indexOfString(String aString)
    {
        return _internalString.indexOf(aString);
    }
    
    // Returns the last occurrence of the given character in this string or -1 if
    // the character is not found.
    public int indexOfCharacterBackSearch(char c, int searchRangeStart, int searchRangeLen)
    {
        if(searchRangeLen < 0)
        {
            searchRangeLen = _internalString.length() - searchRangeStart;
        }
        
        /* identifies only the substring that should be looked into */
        String subStr = _internalString.substring(searchRangeStart, searchRangeStart+searchRangeLen);
        // Also relative to searchRangeStart, like indexOfCharacter.
        return subStr.lastIndexOf(String.valueOf(c));
    }

    // Returns the last ocurrence of the provided string or -1 if
    // the string is not found.
    public int indexOfStringBackSearch(ADString aString)
    {
        return _internalString.lastIndexOf(aString.toString());
    }
    
    // Searches the string for the search string, starting at the given index, and returns the index where it is found.
    // -1 is returned if it is not found.
    public int indexOfString(ADString searchString, int searchRangeStart)
    {
        return _internalString.indexOf(searchString.toString(),searchRangeStart);
    }
    
    // Tells where a given string is located within another string.
    public int indexOfString(ADString searchString, int searchRangeStart,int searchRangeLen)
    {
        if(searchRangeLen < 0)
        {
            searchRangeLen = _internalString.length() - searchRangeStart;
        }
        
        /* identifies only the substring that should be looked into */
        String subStr = _internalString.substring(searchRangeStart, searchRangeStart+searchRangeLen);
        // Relative to searchRangeStart, e.g. "abcabc" searched for "bc" from 3 gives 1.
        return subStr.indexOf(searchString.toString());
    }
    
    // Accesses a character at a particular position.
    // The index must be within the range (0...length()-1)
    public char characterAtIndex(int index)
    {
        return _internalString.charAt(index);
    }
    
    // Returns a substring of the receiver starting from the character at srcIndex and continuing for lenToCopy characters.
    public ADString subString(int srcIndex, int lenToCopy)
    {
        ADString result;
        // A negative lenToCopy copies through the end of the string.
        if(lenToCopy < 0) //cut the string to the end
        {
            result = new ADString(_internalString.substring(srcIndex));
        }
        else
        {
            result = new ADString(_internalString.substring(srcIndex, srcIndex + lenToCopy));
        }
        
        return result;
    }
    
    
    // Replaces all occurrences of the search string with a single character.
    public int replaceStringWithCharacter(ADString aString, char aCharacter)
    {
        return replaceStrings(aString, new ADString(String.valueOf(aCharacter)));
    }

    // Determine if two strings are equal. 
    public boolean isEqualToString(ADString aString)
    {
        return isEqualToString(aString, false);
    }

    // Determine if a string is equal to a normal string
    public boolean isEqualToString(String aString)
    {
        return isEqualToString(aString, false);
    }

    public boolean isEqualToString(ADString aString, boolean ignoreCase)
    {
        // aString must not be null, because its toString is called below.
        ADLog.i(this, "asapppipe", "this: " + this.toString() + " other: " + aString + " caseIns " + ignoreCase);

    	if(ignoreCase)
    	{
    		return aString.toString().equalsIgnoreCase(this.toString());
    	}
    	else
    	{
    		return aString.toString().equals(this.toString());
    	}
    }
    
    public boolean isEqualToString(String aString, boolean ignoreCase)
    {
    	if(ignoreCase)
    	{
    		return aString.equalsIgnoreCase(this.toString());
    	}
    	else
    	{
    		return aString.equals(this.toString());
    	}
    }
    
    // replaces all occurrences of "oldString" in this string with "newString".
    public int replaceStrings(ADString oldString, ADString newString)
    {
        int searchIndex = 0;
        int lastIndexFound = 0;
        int counter = 0;
        
        if(oldString == null || newString == null)
        {
            return 0;
        }
        
        int replaceWith_len = newString.length();
        int replaceTarget_len = oldString.length();
        
        /* loop until we don't find any occurence */
        while(replaceTarget_len > 0)
        {
            lastIndexFound = indexOfString(oldString, searchIndex);
            
            if(lastIndexFound >= 0)
            {
                _internalString.replace(lastIndexFound, lastIndexFound+replaceTarget_len, newString.toString());
                // The search resumes after the inserted text, so a replacement that contains
                // oldString is not matched again. For example, "aa" with "a"→"ab" becomes "abab"
                // with a count of 2.
                searchIndex = lastIndexFound + replaceWith_len;
                ++ counter;
            }
            else
            {
                break;
            }
        }
        
        return counter;
    }
    
    // Appends to the receiver the contents of another given string.
    public void appendString(ADString appendMe)
    {
        ADLog.i(this, "asapppipe", "appending to current string " + appendMe);
        if(appendMe != null)
        {
            _internalString.append(appendMe.toString());
        }
        ADLog.i(this, "asapppipe", "appended result " + this.toString());
    }

    public void appendString(String appendMe)
    {
        if(appendMe != null)
        {
            _internalString.append(appendMe);
        }
    }
    
    /// Appends a subset of another string.
    public void appendSubString(ADString appendMe, int rangeStart, int rangeLen)
    {
        ADLog.i(this, "asapppipe", "appending to current string " + appendMe);
        if(appendMe != null)
        {
            // rangeStart and rangeLen index into appendMe, not into this string.
            _internalString.append(appendMe._internalString.substring(rangeStart, rangeStart + rangeLen));
        }
        ADLog.i(this, "asapppipe", "appended result " + this.toString());
    }
    
    // Appends an integer value (converted to text) to the string content.
    public void appendInt(int intToAppend)
    {
        ADLog.i(this, "asapppipe", "appending int " + intToAppend);
        _internalString.append(intToAppend);
        ADLog.i(this, "asapppipe", "appended result " + this.toString());
    }
    
    // Appends a hexadecimal value (converted to text) to the string content.
    public void appendHex(int hexToAppend)
    {
        ADLog.i(this, "asapppipe", "appending hex " + hexToAppend);
        // Two's complement hex without a prefix, e.g. 255 gives "ff" and -1 gives "ffffffff".
        String result = String.format("%x", hexToAppend); //hex format
        _internalString.append(result);
        ADLog.i(this, "asapppipe", "appended result " + this.toString());
    }
    
    // Appends a floating point value (converted to text) to the string content.
    public void appendFloat(float floatToAppend, int decimalPlaces)
    {
        ADLog.i(this, "asapppipe", "appending float " + floatToAppend);
        String formatString = "%";
        String result = "";
        
        /* build format specifier */
        
        if(decimalPlaces >= 0)
        {
            formatString = "%." + decimalPlaces + "f";
            result = String.format(formatString, floatToAppend);
        }
        else
        {
            formatString = "%f";
            result = String.format(formatString, floatToAppend);
        }
        
        _internalString.append(result);
        ADLog.i(this, "asapppipe", "appended result " + this.toString());
    }
    
    public int intValue()
    {
        // Throws NumberFormatException unless the whole text is a valid int, including when it is
        // empty.
        return Integer.parseInt(new String(_internalString));
    }
    
    public double doubleValue()
    {
        return Double.parseDouble(new String(_internalString));
    }
    
    public float floatValue()
    {
        return Float.parseFloat(new String(_internalString));

    }
    
    private static StringBuffer readFromFile(InputStream inputStream) throws IOException
    {
        ADLog.i(null, "asapppipe", "Reading from file...");
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer resultString = new StringBuffer();
        // Reads with the platform default charset in chunks of 512 chars.
        char[] buf = new char[512];
        int cnt = 0;
        
        do{
            cnt = in.read(buf, 0, buf.length);
            
            if(cnt > 0)
            {
                resultString.append(buf, 0, cnt);
            }
        }while(cnt != -1);//a read may return fewer than buf.length characters before the end; only -1 marks the end
        
        
        ADLog.i(null, "asapppipe", resultString.toString());
        
        
        return resultString;
    }
    
    // Writes the string to a file as text.
    public void writeToFile(ADString fileName)
    {
        OutputStreamWriter outputStreamWriter = null;
        
        FileOutputStream fout = null;
        
        try
        {
            // MODE_PRIVATE replaces any existing file of that name in the app's private storage.
            fout = ADMainActivity.getMainActivity().openFileOutput(fileName.toString(), Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(fout, "UTF-8");
            outputStreamWriter.write(this.toString());
        }
        catch (FileNotFoundException e)
        {
            ADLog.w(this, "asapppipe", "Write file not found: " + e.getMessage());
        }
        catch (IOException e)
        {
            ADLog.w(this, "asapppipe", "Generic error while writing on file: " + e.getMessage());
        }
        finally
        {
            if(outputStreamWriter != null)
            {
                try
                {
                    // Closing the writer flushes the encoded text into fout. It is closed first so
                    // nothing buffered is lost.
                    outputStreamWriter.close();
                }
                catch (IOException ex)
                {}
            }
            
            if(fout != null)
            {
                try
                {
                    fout.close();
                }
                catch (IOException ex)
                {}
            }
        }
    }
    
    public void printDebug()
    {
        ADLog.d(this, "asapppipe", this.toString());
    }
    
    @Override
    public String toString()
    {
        if(_internalString != null)
        {
            return _internalString.toString();
        }
        
        return super.toString();
    }
}
