/*
 * Command-line driver: the first argument picks the mode and the second is the configuration path
 * handed to HCCCSAML. It fills fixed sample attributes and then renders HTML, prints the token, or
 * generates and posts it. Any other mode logs and throws a SIAException, which the catch at the
 * end prints. Only SIAException is caught.
 */
package es.norrilia.saml.proves;

import es.norrilia.saml.HCCCAtributsSAML;
import es.norrilia.saml.HCCCSAML;
import es.sia.exceptions.SIAException;
import es.sia.utils.SIALogger;

public class HCCCProvaHCCSA {

	public static void main (String [] arg)
	{
		final String OPERACION = HCCCSAML.OP_PRUEBAS_SAML;
		
		// With fewer than two arguments it prints usage and returns before any HCCCSAML is built;
		// any arguments after the second are ignored.
		if ( arg.length < 2 )
		{
			System.out.println("HCCCProvaHCCSA HTML|SAML|POST \"ruta fichero de configuraci\u00c3\u00b3n\"");
			return;
		}
		try 
		{
			HCCCSAML hcccsaml = new HCCCSAML(arg[1]);
						
			HCCCAtributsSAML atributs = hcccsaml.getInstanciaAtributs();
			
			atributs.setAtribut("CIP", "String", "GEGA0221010001");
		
			atributs.setAtribut("NIA", "String", "");
			
			atributs.setAtribut("GivenName", "String", "Marc");
			atributs.setAtribut("FamilyName", "String", "Serra Vila");
			atributs.setAtribut("DocumentType", "String", "01");
			atributs.setAtribut("documentNumber", "String", "12345678A");
			atributs.setAtribut("Profile", "String", "PerfilProfessional");
			atributs.setAtribut("Role", "String", "RolProfessional");
			atributs.setAtribut("Code", "String", "Numero Colegiat Professional");
			atributs.setAtribut("ProviderOrganization", "String", "X99000001");
			atributs.setAtribut("CreationTime", "String", "DataAlta");

			// equals is case-sensitive, so "saml" falls through to the error branch.
			if ( arg[0].equals("HTML") )
			{
				// PROVES EN LOCAL 	
				hcccsaml.generaHTML(atributs); 
			}      
			else if ( arg[0].equals("SAML") )
			{
			    String SAML = hcccsaml.getSAML(atributs);
			    
			    System.out.println(SAML);
			}
			else if ( arg[0].equals("POST") )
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
				hccce.setErrorCode(HCCCSAML.VALOR_COD_MENSAJE_HCCSA+OPERACION+MEN);
				hccce.setDescription( HCCCSAML.getMissatge(OPERACION, MEN) );
				// This exception is caught just below, so the program ends normally after printing
				// the description and code.
				throw hccce;
			}
			
		} 
		catch (SIAException e)
		{
			System.out.println( e.getDescription() );
			System.out.println( e.getErrorCode() );
		}		
	}
}
