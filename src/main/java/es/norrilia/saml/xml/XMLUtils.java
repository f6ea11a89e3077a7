package es.norrilia.saml.xml;

/**
 * Clase auxiliar que escapa el texto que se ha de insertar en el XML
 */
public class XMLUtils 
{
    /**
     * Escapes text for XML. Null gives "". Quote, &, < and > become entities, and tab, CR and LF
     * pass through. Other control characters throw IllegalArgumentException, and characters above
     * 127 become hex references to their code point (one for a surrogate pair). For example,
     * "a<é" gives "a&lt;&#xE9;".
     */
    public static String XMLEncoder( String xmlString )
    {
       StringBuffer retorno = new StringBuffer();
       
       if (xmlString == null ) 
	       return "";
	   	
		char c;
		int i;
	   
	   int length  = xmlString.length();
	   
	   for (i=0; i < length; i++ ) 
	   {
		   c = xmlString.charAt(i);
		   
		   switch(c){
			case '\t':
				retorno.append("\t");
				break;
			case '\n':
				retorno.append("\n");
				break;
			case '\r':
				retorno.append("\r");
				break;
				
			case '"':
				retorno.append("&quot;");
				break;
				
			case '&':
				retorno.append("&amp;");
				break;
				
			case '<':
				retorno.append("&lt;");
				break;
				
			case '>':
				retorno.append("&gt;");
				break;
			default:
				if (c < ' ') 
				{
					throw new IllegalArgumentException();
				} 
				else if( c > 127 ) 
				{
					// Un caràcter de fora del pla bàsic ocupa dos char (parell subrogat)
					int codi = xmlString.codePointAt( i );
					retorno.append( "&#x" );
					retorno.append( Integer.toHexString( codi ).toUpperCase() );
					retorno.append( ";" );
					i += Character.charCount( codi ) - 1;
				}
				else 
				{
					retorno.append( c );
				}
			}
		}
		return retorno.toString();
	}
}
