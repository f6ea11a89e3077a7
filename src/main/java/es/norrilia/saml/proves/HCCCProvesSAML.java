package es.norrilia.saml.proves;

import es.norrilia.saml.HCCCAtributsSAML;
import es.norrilia.saml.HCCCSAML;
import es.sia.exceptions.SIAException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HCCCProvesSAML 
{
	/**
	 * Genera els SAML i crea els Form HTML
	 */
	public static void main (String [] arg) 
	{
		try 
		{
			// Fitxer de properties per generar la clau publica, la clau privada
			// i lo atributs del token SAML
			
			/*
			* IMPORTANT!! la clau privada sempre ha de correspondre amb el Certificat 
		    */
			// En el cas que l'aplicacio funcioni en local, on un ficher en una ruta
			String rutaIni = "C:\\Users\\usuari\\Documents\\Visor HCC\\Visor hccc Local\\hcclogin.properties";
			
			/*
			* Grenera la cadena SAML que permet autenticar-se a la web de 
			* Gestio de l'historia clinica Compartida.
			* Es genera el token SAML amb els atributs definits desde la clase SAML.
			*/
			
			
			//************************************************************************************
			// GENERACIO DE LA CADENA SAML
			//************************************************************************************
			System.out.println("SE VA GENERARL TOKEN SAML");
			// One HCCCSAML instance and one attribute object serve all three steps. Later
			// setAtribut calls therefore replace the values used for the first token.
			HCCCSAML hcccsaml = new HCCCSAML(rutaIni);			
			HCCCAtributsSAML atributs = hcccsaml.getInstanciaAtributs();
			
			atributs.setAtribut("CIP", "String", "MAVE0830122004");
			atributs.setAtribut("NIA", "String", "");
			
			atributs.setAtribut("GivenName", "String", "R\u00c3\u00a1bano");
			atributs.setAtribut("FamilyName", "String", "Esdr\u00c3\u00bajula");
			atributs.setAtribut("DocumentType", "String", "01");
			atributs.setAtribut("documentNumber", "String", "12345678A");
			atributs.setAtribut("Profile", "String", "A001");
			atributs.setAtribut("Role", "String", "MD");
			atributs.setAtribut("Code", "String", "0801100");
			atributs.setAtribut("ProviderOrganization", "String", "X99000001");
			atributs.setAtribut("CreationTime", "String", "DataAlta");
			
		    // The token is built here, before the attributes are overwritten. Both the printout
		    // and the final post use this first token.
		    String SAML = hcccsaml.getSAML(atributs);
		    
		    //************************************************************************************
			// GENERACIO DEL TOKEN I IMPRIMIR PER PANTALLA
			//************************************************************************************
		    System.out.println("TOKEN SAML GENERADO CORRECTAMENTE");
		    System.out.println(SAML);
			
			
			//************************************************************************************
			// GENERACIO DEL PEGAR EL TOKEN A UN FICHERO HTML
			//************************************************************************************
			System.out.println("SE VA GENERAR EL FICHERO HTML");
			// These values only affect the HTML generated below. The posted token keeps the first
			// set.
			atributs.setAtribut("CIP", "String", "BOVI1490223006");
			atributs.setAtribut("NIA", "String", "");
			atributs.setAtribut("GivenName", "String", "Marc");
			atributs.setAtribut("FamilyName", "String", "Serra Vila");
			atributs.setAtribut("DocumentType", "String", "01");
			atributs.setAtribut("documentNumber", "String", "12345678A");
			atributs.setAtribut("Profile", "String", "PerfilProfessional");
			atributs.setAtribut("Role", "String", "RolProfessional");
			atributs.setAtribut("Code", "String", "Numero Colegiat Professional");
			atributs.setAtribut("ProviderOrganization", "String", "H99000003");
			atributs.setAtribut("CreationTime", "String", "DataAlta");

			hcccsaml.generaHTML(atributs); 
			System.out.println("FICHERO HTML GENERADOR CORRECTAMENTE");

			
			//************************************************************************************
			// GENERACIO DEL POST
			//************************************************************************************
			// Pel post, l'unic canvi es la direccio url de l'accio j_acegi_security_check
			System.out.println("SE VA REALIZAR EL POST");
			// Sends the token from the first attribute set, not the one used for the HTML file.
			post(SAML);

		} 
		catch (SIAException e)
		{
			System.out.println( e.getDescription() );
			System.out.println( e.getErrorCode() );
		}
	}

	/**
	 * Posts the raw token to the security check endpoint and prints the status. I/O failures are
	 * printed, never thrown to the caller.
	 */
	private static void post(String saml) {
		HttpURLConnection httpConnection = null;
		try
		{
			// resource location (resource requires form to be posted to)
			URL url = new URL( "https://pre.hccc.example/hccc/AppJava/j_acegi_security_check" );
			
			// open connection
			httpConnection = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream is called, otherwise HttpURLConnection
			// throws a ProtocolException.
			httpConnection.setDoOutput( true );
			httpConnection.setDoInput (true);

			// set request method
			httpConnection.setRequestMethod( "POST" );
						
			// The body is the token's UTF-8 bytes as they are, with no form field name and no URL
			// encoding.
			httpConnection.getOutputStream().write( saml.getBytes("UTF-8" ) );
				
			//get the response code from server
			System.out.println("Response Code = " + httpConnection.getResponseCode());
			System.out.println("Response Message = " + httpConnection.getResponseMessage());
			System.out.println("Response = " + httpConnection.toString());
			
			// Any status other than 200, including other 2xx codes, is treated as an error and its
			// error body, if there is one (not for codes below 400), is printed.
			InputStream is = httpConnection.getErrorStream();
			if (httpConnection.getResponseCode()!=HttpURLConnection.HTTP_OK && is != null){
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);	
				String line;
				// ready() only reports data that can be read without blocking, so only lines
				// already available are printed.
				while(br.ready()){
					line = br.readLine();
					System.out.println(line);
				}
			}
			
		}
		catch( MalformedURLException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			// Tanca la connexió i els seus streams
			if (httpConnection != null) httpConnection.disconnect();
		}
		
	}
}
