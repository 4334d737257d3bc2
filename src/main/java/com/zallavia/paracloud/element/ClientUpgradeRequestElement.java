/*
 * JAXB writes each list entry as a repeated upgradeRequestElement child of the
 * clientUpgradeRequestElement root, going through the annotated getter.
 */
package com.zallavia.paracloud.element;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The upgrade request, or answer, for all client products at once.
 */
@XmlRootElement(name = "clientUpgradeRequestElement")
public class ClientUpgradeRequestElement {

	/**
	 * Starts empty, so the getter returns a list before any setter call; the setter can swap in
	 * another list or null.
	 */
	private List<UpgradeRequestElement> upgradeRequestElementList = new ArrayList<>();

	@XmlElement(name = "upgradeRequestElement")
	public List<UpgradeRequestElement> getUpgradeRequestElementList() {
		return upgradeRequestElementList;
	}

	public void setUpgradeRequestElementList(List<UpgradeRequestElement> upgradeRequestElementList) {
		this.upgradeRequestElementList = upgradeRequestElementList;
	}
}
