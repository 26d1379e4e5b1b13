package example.plugin;

import example.host.TextPlugin;

/**
 * The sample plugin: answers with the text in upper case.
 */
public class UpperCasePlugin implements TextPlugin {

	public String getName() {
		return "Upper case";
	}

	public String getVersion() {
		return "1.0";
	}

	public String getDataSourceType() {
		return "UPPER";
	}

	public String apply(String aText) {
		return aText.toUpperCase();
	}
}
