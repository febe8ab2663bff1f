package edu.ucsd.library.util.xml;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

class XmlVisitorHelper implements ElementHandler
{

	public XmlVisitor visitor;

	public XmlVisitorHelper(XmlVisitor visitor) {
		this.visitor = visitor;	
	}
	
    public void onStart(ElementPath elementPath) {}
	
    public void onEnd(ElementPath elementPath) {
		Element elt = elementPath.getCurrent();

		// accept runs before detach, while the element is complete and still attached.
		visitor.accept(elt);

		// detach the visited element so the document is not kept in memory
		elt.detach();
	}

}
