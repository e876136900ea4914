package net.rim.tools.bar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule for one manifest attribute. It holds a fixed name or name pattern, a value pattern, a
 * required flag and an optional type check.
 */
class BarManifestAttribute {

	private String attrName;
	private String attrNameRegex;
	private String ruleRegex;
	private boolean required;
	private AttributeType attrType;
	private Object attrData;
	private boolean continuationAllowed = true;
	private boolean mandatoryFirstAttribute = false;

	enum AttributeType{
		VERSION,
		LENGTH
	}
	
	/**
	 * Create a rule for a variable BAR manifest attribute.
	 * @param attrName - name of the attribute.
	 * @param attrNameRegex - regular expression used for the attribute name.
	 * @param valueRuleRegex - regular expression used to validate the attribute value.
	 * @param required - if true, this is a required attribute.
	 */
	public BarManifestAttribute(String attrName, String attrNameRegex, String valueRuleRegex, boolean required){
		// attrType stays null here, so only the value pattern is checked.
		this.attrName = attrName;
		this.attrNameRegex = attrNameRegex;
		this.ruleRegex = valueRuleRegex;
		this.required = required;
	}
	
	/**
	 * Create a rule for a BAR manifest attribute.
	 * @param attrName - name of the attribute.
	 * @param attrNameRegex - regular expression used for the attribute name.
	 * @param ruleRegex - regular expression used to validate the attribute value.
	 * @param attrType - specify a attribute value type check.
	 * @param attrData - specify a attribute value type check such as length for string attribute value.
	 * @param required - if true, this is a required attribute.
	 */
	public BarManifestAttribute(String attrName, String attrNameRegex, String ruleRegex, AttributeType attrType, Object attrData, boolean required){
		this.attrName = attrName;
		this.attrNameRegex = attrNameRegex;
		this.ruleRegex = ruleRegex;
		this.required = required;
		this.attrType = attrType;
		this.attrData = attrData;
	}
	
	/**
	 * Gets the name of the attribute.
	 * @return attribute name.
	 */
	public String getAttrName(){
		return attrName;
	}
	
	/**
	 * get the regular expression used to validate the attribute value.
	 * @return the regular expression.
	 */
	public String getRuleRegex(){
		return ruleRegex;
	}
	
	/**
	 * Return true if this attribute is required.
	 * @return true if this attribute is required.
	 */
	public boolean isRequired(){
		return required;
	}
	
	/**
	 * Check if the attribute name matches this rule.
	 * @param attrName attribute name.
	 * @return true if the attribute name matches this rule.
	 */
	public boolean isAttributeMatch(String attrName){
		// Without a name pattern, the name must be exactly equal, case included. With one, the
		// whole name must match. The pattern is compiled on every call.
		if(attrNameRegex == null)
			return this.attrName.equals(attrName);
			
		final Pattern p = Pattern.compile(attrNameRegex);
		final Matcher m = p.matcher(attrName);
		return m.matches();
	}
	/**
	 * Checks if the attribute value matches the regular expression.
	 * @param attrVal - string to check.
	 * @return true if the attribute value matches the regular expression.
	 */
	public boolean isValueValid(String attrVal){
		// The whole value must match the rule pattern.
		Pattern p = Pattern.compile(ruleRegex);
		Matcher m = p.matcher(attrVal);
		boolean match = m.matches();
		
		// A VERSION value passes only if some digit run is non-zero. "0.0.0" fails and "0.1.0"
		// passes. A digit run beyond int range makes parseInt throw NumberFormatException.
		if(match && attrType == AttributeType.VERSION){
			// Check for a useful (non-zero) version number.
			p = Pattern.compile("\\d+");
			m = p.matcher(attrVal);
			match = false;
			while(m.find()){
				if(Integer.parseInt(m.group()) != 0){
					// Exit when any number besides zero is found.
					match = true;
					break;
				}
			}
		}
		
		// The length check can only turn a match into a failure. attrData must be an Integer, and
		// -1 means no limit. With 10, an 11-character value fails.
		if(attrType == AttributeType.LENGTH){
			final int len = (Integer)attrData;
			if(len != -1 && attrVal.length() > len)
				match = false;
		}
		
		return match;
	}

	/**
	 * Is this a variable attribute name rule?
	 * @return true if this is a variable attribute name rule.
	 */
	public boolean isAttributeNameVariable(){
		return attrNameRegex != null;
	}
	
	/**
	 * Are continuation lines allowed?
	 * @param continuationAllowed true if continuation lines are allowed.
	 */
	public void setContinuationAllowed(boolean continuationAllowed) {
		this.continuationAllowed = continuationAllowed;
	}

	/**
	 * Are continuation lines allowed?
	 * @return true if continuation lines are allowed.
	 */
	public boolean isContinuationAllowed() {
		return continuationAllowed;
	}

	/**
	 * Is this a mandatory first attribute?
	 * 
	 * A mandatory first attribute must be the first attribute in a section.
	 * 
	 * @param mandatoryFirstAttribute true if this is a mandatory first attribute.
	 */
	public void setMandatoryFirstAttribute(boolean mandatoryFirstAttribute) {
		this.mandatoryFirstAttribute = mandatoryFirstAttribute;
	}

	/**
	 * Is this a mandatory first attribute?
	 * @return true if this is a mandatory first attribute.
	 */
	public boolean isMandatoryFirstAttribute() {
		return mandatoryFirstAttribute;
	}
}
