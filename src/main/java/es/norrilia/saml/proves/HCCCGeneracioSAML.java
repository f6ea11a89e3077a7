/*
 * Reads a properties file from a fixed path and opens a writer on the file named by its
 * "destiFitxerSAML" key. It then builds an HCCCSAML from a second fixed configuration path and
 * fills its attribute set with sample values. Because tipus is set to "SAML" before the branch,
 * the run prints the generated token and writes it to that file. The HTML, POST and error branches
 * run only if tipus is changed. A SIAException prints its description and code, any other
 * exception prints its stack trace, and the writer is closed in finally on every path.
 */
package es.norrilia.saml.proves;

import es.norrilia.saml.HCCCAtributsSAML;
import es.norrilia.saml.HCCCSAML;
import es.sia.exceptions.SIAException;
import es.sia.utils.SIALogger;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HCCCGeneracioSAML 
{

	public static void main (String [] arg)
	{
		final String OPERACION = HCCCSAML.OP_PRUEBAS_SAML;
				
		InputStream inputStream = null;
		String path = "";
		String tipus = "";
		FileWriter nouSAML = null;
		
		String fitxer = "C:/hccc/containers/Eclipse/Galileo/projects/Hccc/Desktops/HcccVisorDesktop/source/main/resources/hccc/generacioSAML.properties";
		
		try 
		{			
			Properties props = new Properties();			
			inputStream = new FileInputStream(fitxer);
			props.load(inputStream);
			inputStream.close();
			
			// The FileWriter is opened before any token exists, so the destination file is created
			// or emptied even when generation later fails.
			nouSAML = new FileWriter(props.getProperty("destiFitxerSAML"));
			
			path = "C:\\Hccc\\containers\\Eclipse\\Galileo\\projects\\Hccc\\Desktops\\HcccVisorDesktop\\binary\\main\\hcclogin.properties";
			
			tipus = "SAML";
			
			
			HCCCSAML hcccsaml = new HCCCSAML(path);			
			HCCCAtributsSAML atributs = hcccsaml.getInstanciaAtributs();
			
			atributs.setAtribut("ResponsibleUser", "String", "HC3EPROVEIDOR");

			atributs.setAtribut("PersonalUser", "String", "CodiUsuariPersonal");
			
			atributs.setAtribut("StartDate", "String", "01/01/2010");

			atributs.setAtribut("GivenName", "String", "Arnau");
			atributs.setAtribut("FirstFamilyName", "String", "Puig");
			atributs.setAtribut("SecondFamilyName", "String", "Ferrer");
			atributs.setAtribut("DocumentType", "String", "01");
			atributs.setAtribut("documentNumber", "String", "12345678A");
			atributs.setAtribut("Code", "String", "12314");			
			atributs.setAtribut("Profile", "String", "HC3EPROVEIDOR");
			atributs.setAtribut("ProviderOrganization", "String", "E08003820");
			atributs.setAtribut("Entity", "String", "HC3EPROVEIDOR");

			if ( tipus.equals("HTML") )
			{
				hcccsaml.generaHTML(atributs,"MAVE0830122004"); 		
			}
			else if ( tipus.equals("SAML") )
			{
			    String SAML = hcccsaml.getSAML(atributs);
			    System.out.println(SAML);
				nouSAML.write(SAML);
				// This close flushes the token to disk; the later close in finally then has no
				// further effect on an already closed FileWriter.
				nouSAML.close();
			    
			}
			else if ( tipus.equals("POST") )
			{
			    String SAML = hcccsaml.getSAML(atributs);
				hcccsaml.postSAML(SAML);
			}
			else
			{
				final String MEN = "00";			
				SIALogger.println(HCCCProvaHCCSA.class.getName(), 1, "["+HCCCSAML.VALOR_COD_MENSAJE_HCCSA+OPERACION+MEN+"] "+
						   								    HCCCSAML.getMissatge(OPERACION, MEN));
				
				SIAException hccce = new SIAException();
				// The error code is the message prefix, then the operation, then "00", the same
				// string shown in the log line above.
				hccce.setErrorCode(HCCCSAML.VALOR_COD_MENSAJE_HCCSA+OPERACION+MEN);
				hccce.setDescription( HCCCSAML.getMissatge(OPERACION, MEN) );
				throw hccce;
			}			
		} 		
		catch (SIAException e)
		{
			System.out.println( e.getDescription() );
			System.out.println( e.getErrorCode() );
		}		
		catch (Exception f)
		{
			f.printStackTrace();
		}
		finally
		{
			// El fitxer es tanca també si el token no s'ha pogut generar o escriure
			try
			{
				if (nouSAML != null) nouSAML.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
