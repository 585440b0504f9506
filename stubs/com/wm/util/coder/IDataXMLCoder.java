// Stand-in for the host's IDataXMLCoder: writes an IData as XML and reads it back (the stand-in's
// own plain format). It is also how a pipeline is stored in and read from the database.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Table;
import com.wm.util.Values;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serializes an IData recursively: each entry becomes a record, array, value or null element named
 * after its key, tables are written as their IData rows, non-string values carry their Java class
 * name as type, byte arrays are stored as Base64 and dates as epoch milliseconds; decode parses
 * the whole document with DOM and rebuilds each value by reflection from that type attribute,
 * through a long constructor, valueOf(String) or a String constructor.
 */
public class IDataXMLCoder {
	public void encode(OutputStream out, IData data) throws IOException {
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeCharacters("\n");
			writeRecord(w, null, data, 0);
			w.writeEndDocument();
			w.flush();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	public byte[] encodeToBytes(IData data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out, data);
		return out.toByteArray();
	}

	public IData decode(InputStream in) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			return (IData) read(root);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public IData decodeFromBytes(byte[] bytes) throws IOException {
		return decode(new ByteArrayInputStream(bytes));
	}

	private static void indent(XMLStreamWriter w, int depth) throws XMLStreamException {
		w.writeCharacters("\n");
		for (int i = 0; i < depth; i++)
			w.writeCharacters("  ");
	}

	private static void writeRecord(XMLStreamWriter w, String name, IData data, int depth) throws XMLStreamException {
		w.writeStartElement("record");
		if (name != null)
			w.writeAttribute("name", name);
		IDataCursor c = data.getCursor();
		while (c.next()) {
			indent(w, depth + 1);
			write(w, c.getKey(), c.getValue(), depth + 1);
		}
		indent(w, depth);
		w.writeEndElement();
	}

	private static void write(XMLStreamWriter w, String name, Object v, int depth) throws XMLStreamException {
		if (v instanceof Table)
			v = ((Table) v).getValues();
		if (v instanceof IData) {
			writeRecord(w, name, (IData) v, depth);
		} else if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
			w.writeStartElement("array");
			if (name != null)
				w.writeAttribute("name", name);
			w.writeAttribute("type", v.getClass().getComponentType().getName());
			for (int i = 0; i < Array.getLength(v); i++) {
				indent(w, depth + 1);
				write(w, null, Array.get(v, i), depth + 1);
			}
			indent(w, depth);
			w.writeEndElement();
		} else if (v == null) {
			w.writeEmptyElement("null");
			if (name != null)
				w.writeAttribute("name", name);
		} else {
			w.writeStartElement("value");
			if (name != null)
				w.writeAttribute("name", name);
			if (!(v instanceof String))
				w.writeAttribute("type", v.getClass().getName());
			w.writeCharacters(v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v)
					: v instanceof Date ? Long.toString(((Date) v).getTime()) : v.toString());
			w.writeEndElement();
		}
	}

	private static List<Element> children(Element e) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				out.add((Element) n);
		return out;
	}

	private static Object read(Element e) throws Exception {
		switch (e.getTagName()) {
		case "record": {
			IData d = IDataFactory.create();
			IDataCursor c = d.getCursor();
			for (Element child : children(e))
				c.insertAfter(child.getAttribute("name"), read(child));
			return d;
		}
		case "array": {
			String type = e.getAttribute("type");
			Class<?> cls = type.equals(Values.class.getName()) ? IData.class : type.startsWith("[") ? Class.forName(type) : Class.forName(type, false, IDataXMLCoder.class.getClassLoader());
			List<Element> items = children(e);
			Object a = Array.newInstance(cls, items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(a, i, read(items.get(i)));
			return a;
		}
		case "null":
			return null;
		default: {
			String text = e.getTextContent(), type = e.getAttribute("type");
			if (type.isEmpty())
				return text;
			if (type.equals("[B"))
				return Base64.getDecoder().decode(text);
			Class<?> cls = Class.forName(type);
			if (Date.class.isAssignableFrom(cls))
				return cls.getConstructor(long.class).newInstance(Long.parseLong(text));
			if (cls == Character.class)
				return text.charAt(0);
			try {
				return cls.getMethod("valueOf", String.class).invoke(null, text);
			} catch (NoSuchMethodException x) {
				return cls.getConstructor(String.class).newInstance(text);
			}
		}
		}
	}
}
