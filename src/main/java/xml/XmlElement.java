/*
 * Represents one XML element as a mutable tree node holding a name, a lazily created attribute
 * table and child list, optional text, and a link to its document, and renders the subtree back
 * into indented XML. Setting text marks the node as simple text, so toXml prints that text in
 * place of any children.
 */
package xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlElement
{
	public static final int SIMPLE_TEXT = 3;
	public static final int UNKNOWN = 4;
	
	private final String name;
	private Hashtable attributes;
	private int kind = UNKNOWN;
	private Vector children;
	private String text;
    private XmlDocument document;


	public XmlElement(String name)
	{
		this.name = name;
	}


	public String getName()
	{
		return this.name;
	}


	public Vector getChildren()
	{
		if (children == null) children = new Vector();
		return children;
	}


	public void setKind(int kind)
	{
		this.kind = kind;
	}


	public String getText()
	{
		return this.text;
	}


	public void setText(String text)
	{
		this.kind = SIMPLE_TEXT;
		this.text = text;
	}


	public Hashtable getAttributes()
	{
		if (this.attributes == null)
		{
			this.attributes = new Hashtable();
		}
		return this.attributes;
	}


	public void setAttribute(String name, String value)
	{
		getAttributes().put(name, value);
	}


	public void addChild(XmlElement el)
	{
		this.getChildren().addElement(el);
        // The child takes the parent's document at add time, so setDocument should run on the
        // parent before children are added; later setDocument calls do not reach existing
        // children.
        el.document = this.document;
	}


	public void setDocument(XmlDocument doc)
	{
        this.document = doc;
    }

	
	public void clearChildren()
	{
		if (this.children != null)
		{
			children.removeAllElements();
			children = null;
		}
	}


	public String toString()
	{
		return toXml("");
	}


	public String toXml(String tab)
	{
		// A nameless text node renders as bare text with no wrapping tag.
		if (this.kind == SIMPLE_TEXT && this.name.equals(""))
		{
			return this.text;
		}
		
		StringBuffer s = new StringBuffer(256);
		s.append('<'+this.name);
		
		Enumeration e = getAttributes().keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = (String)getAttributes().get(key);
			
			s.append(' '+key+"=\""+value+'\"');
		}
		
		if (this.kind == SIMPLE_TEXT)
		{
			s.append(">"+this.text+"</"+name+">");
		}
		else
		{
			if (getChildren().size() < 1)
			{
				// A non-text element with no children self-closes, for example <a x="1" />.
				s.append(" />\n");
			}
			else
			{
				s.append('>');
				s.append('\n');
				String inner = tab + '\t';
				
				e = getChildren().elements();
				while (e.hasMoreElements())
				{
					XmlElement el = (XmlElement)e.nextElement();
					// Each child gets one more tab, which is also the indent for its own closing
					// tag; at depth zero a child line starts with one tab.
					s.append(inner + el.toXml(inner) +'\n');
				}
				String postfix = tab + "</" + this.name + '>';
				
				s.append(postfix);
			}
			
		}
		
		return s.toString();
	}
	
}
