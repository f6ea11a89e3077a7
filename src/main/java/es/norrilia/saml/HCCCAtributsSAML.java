package es.norrilia.saml;

import es.sia.exceptions.SIAException;
import es.sia.utils.SIALogger;

import java.io.UnsupportedEncodingException;

import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;

/**
 * 
 * Clase utilizada para enmagazemar els atributs del assertion
 * 
 */
public class HCCCAtributsSAML {
	
	/**
	 * AttributeStatement que conté els atributs
	 */
	private AttributeStatement enmagatzemaAtributs;

	/** Construeix els atributs dins del attribute statements */
	private AttributeBuilder attributeBuilder;

	/** Construeix el valor d'un atribut en format string de xml */
	private XSStringBuilder attributeValueBuilder;

	public HCCCAtributsSAML(XMLObjectBuilderFactory builderFactory) {

		AttributeStatementBuilder attributeStatementBuilder = (AttributeStatementBuilder) builderFactory
				.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
		// One statement per instance. Every setAtribut call adds to it, replacing an attribute with
		// the same ID.
		enmagatzemaAtributs = attributeStatementBuilder.buildObject();

		// The factory must already have builders registered for these element and type names, or
		// the casts and later buildObject calls fail.
		attributeBuilder = (AttributeBuilder) builderFactory
				.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);

		attributeValueBuilder = (XSStringBuilder) builderFactory
				.getBuilder(XSString.TYPE_NAME);

	}

	/**
	 * Afegix un atribut al attribute statement de la classe
	 * 
	 * @param id 		ID del atribut
	 * @param tipo 		Tipo del atribut
	 * @param valor 	Valor del atribut
	 * @throws SIAException Si hi ha algun problema
	 */
	public void setAtribut(String id, String tipo, String valor)
			throws SIAException {
		
		// The error code is the prefix, this operation and MEN joined together, for example prefix
		// + OPERACION + "00".
		String OPERACION = HCCCSAML.OP_ALMACEN_ATRIBUTOS;
        
		//Generem l'atribut
		Attribute atributo = attributeBuilder.buildObject();

		//Posem el nom del atribut
		atributo.setName(id);

		//Generem el valor del atribut
		XSString attributeValue = attributeValueBuilder.buildObject(
				AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);

		// Encoding to UTF-8 and back returns the same text, except that unpaired surrogates become
		// '?'. A null valor throws NullPointerException.
		try {
			//Pasem el valor a UTF-8 
			attributeValue.setValue(new String(valor.getBytes("UTF-8"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			
			String MEN = "00";     
            SIALogger.println(this,1,"[" + HCCCSAML.VALOR_COD_MENSAJE_HCCSA + OPERACION + MEN + "] " + HCCCSAML.getMissatge(OPERACION, MEN));
            
            SIAException hccce = new SIAException();  
            hccce.setErrorCode(HCCCSAML.VALOR_COD_MENSAJE_HCCSA+OPERACION+MEN);
            hccce.setDescription(HCCCSAML.getMissatge(OPERACION, MEN));
            
		}

		//Afegim el valor de l'attribut al attribut
		atributo.getAttributeValues().add(attributeValue);

		//Substituïm l'atribut amb el mateix ID, si ja hi era
		for (Attribute anterior : enmagatzemaAtributs.getAttributes()) {
			if (anterior.getName().equals(id)) {
				enmagatzemaAtributs.getAttributes().remove(anterior);
				break;
			}
		}

		//Afegim l'atribut al attribute statement
		enmagatzemaAtributs.getAttributes().add(atributo);
	}

	/**
	 * @return the enmagatzemaAtributs
	 */
	public AttributeStatement getAtributs() {
		// Returns the live statement, not a copy, so later setAtribut calls still change it.
		return enmagatzemaAtributs;
	}
}
