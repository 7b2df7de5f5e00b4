/*
 * Formats a byte range as uppercase hex, two digits per byte, with the delimiter after every byte
 * including the last, or with no delimiter when it is the zero char.
 */
package www.jalvelia.aeedriverlib;

public class BufHelper {

    final static char[] HEX_CHAR={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    public static String bufToHex(byte[] bytes,int len) {
        // A null array is treated as zero length, giving an empty string.
        return bufToHex(bytes,0,bytes==null?0:len,' ');
    }
    public static String bufToHex(byte[] bytes,int start,int len,char delim)
    {
        if (len==0) return "";
        char[] hexChars;
        if (delim!=0) {
            hexChars=new char[len*3];
            for (int j=0,i=0;i<len;i++,j+=3)
            {
                byte b=bytes[i+start];
                // Masking after the shift undoes sign extension: 0xA0 is -96, and the mask keeps
                // just A; with delim ' ', {0x1F,0xA0} gives "1F A0 ".
                hexChars[j]=HEX_CHAR[(b>>>4)&0x0f];
                hexChars[j+1]=HEX_CHAR[b&0x0f];
                hexChars[j+2]=delim;
            }
            return new String(hexChars);

        }
        else
        {
            hexChars=new char[len*2];
            for (int j=0,i=0;i<len;i++,j+=2)
            {
                byte b=bytes[i+start];
                hexChars[j]=HEX_CHAR[(b>>>4)&0x0f];
                hexChars[j+1]=HEX_CHAR[b&0x0f];
            }
            return new String(hexChars);
        }
    }

}
