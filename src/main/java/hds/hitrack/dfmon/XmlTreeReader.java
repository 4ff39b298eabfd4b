package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.XMLAttribute;
import teltetix.XMLAttributeList;
import teltetix.Xmlp;
import teltetix.XmlpCharactersEvent;
import teltetix.XmlpCommentEvent;
import teltetix.XmlpEndElementEvent;
import teltetix.XmlpEndPrefixMappingEvent;
import teltetix.XmlpErrorEvent;
import teltetix.XmlpEvalEntityEvent;
import teltetix.XmlpEventListener;
import teltetix.XmlpIgnorableWhitespaceEvent;
import teltetix.XmlpMetaEvent;
import teltetix.XmlpPIEvent;
import teltetix.XmlpSpecialSectionEvent;
import teltetix.XmlpStartElementEvent;
import teltetix.XmlpStartPrefixMappingEvent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.TooManyListenersException;

/**
 * Reads an XML file into memory as a tree of {@link XmlNode} objects.
 * Once {@link #isLoaded()} returns true, then {@link #getRoot()}
 * returns the root of the loaded file.
 */
final class XmlTreeReader implements XmlpEventListener {

    private static final int ERROR_BASE = 90000;

    private Xmlp parser;

    private XmlNode rootNode;
    private XmlNode currentNode;
    private boolean loaded;

    @SuppressWarnings ("unused")
    private XmlTreeReader() {}

    /**
     * Parse an XML file into memory.
     */
    XmlTreeReader(String filePath) {
        rootNode = null;
        currentNode = null;
        // The load result is fixed here, in the constructor; a reader is never reparsed, so a
        // failed load stays failed.
        loaded = parseFile(filePath);
    }

    /**
     * Call the TelteTix parser on the contents of the specified file.
     * @return True if the file is successfully parsed.
     */
    private boolean parseFile(String filePath) {
        FileReader reader = null;
        BufferedReader inputBuffer = null;
        String line;

        try {
            // A new parser per file keeps event state from an earlier parse out of this tree.
            parser = new Xmlp();
            parser.setRuntimeLicense(Config.getEncodedConstant());
            // Registering before any input is required, since the tree is built only from the
            // events fed to this listener.
            parser.addXmlpEventListener(this);
            reader = new FileReader(filePath);
            inputBuffer = new BufferedReader(reader);
            // Each line is fed with a newline appended, so text split across lines keeps its
            // line break.
            while ((line = inputBuffer.readLine()) != null) {
                parser.input(line + "\n");
            }
            // Flush lets the parser emit any events still buffered from the last input.
            parser.flush();
            // The reader is closed only on success; on the exception paths it stays open.
            reader.close();
            return true;
        } catch (InterruptedIOException ioe) {
            // An interrupted read ends the monitor thread rather than reporting a failed load.
            throw new MonitorThreadTerminateException(true);
        } catch (TooManyListenersException lisex) {
            LogWriter.addEntry(ERROR_BASE+601,"TOO MANY XMLP LISTENERS");
        } catch (FileNotFoundException fnfex) {
            LogWriter.addEntry(ERROR_BASE+604,"FILE ["+filePath+"] NOT FOUND");
        } catch (TelteTixException ipwe) {
            LogWriter.addEntry(ERROR_BASE+605,"FILE ["+filePath+"] TelteTix Exception: "+ipwe);
        } catch (IOException ioex) {
            LogWriter.addEntry(ERROR_BASE+606,"IO EXCEPTION: "+ioex);
        }

        return false;
    }

    /**
     * @return The root node of the loaded file tree, or null if nothing has been / could be loaded.
     * {@link #isLoaded()} will indicate if the load attempt has completed.
     */
    XmlNode getRoot() {
        return rootNode;
    }

    /**
     * @return True if the file was successfully loaded.
     */
    boolean isLoaded() {
        return loaded;
    }

    /**
     * When parsing text, tag the <code>currentNode</code> with
     * the characters found.
     */
    public void characters(XmlpCharactersEvent mEvent) {
        if (currentNode != null) {
            currentNode.appendText(mEvent.text);
        }
    }

    public void comment(XmlpCommentEvent mEvent) {}
    public void endPrefixMapping(XmlpEndPrefixMappingEvent mEvent) {}

    /**
     * Logs a parser error. Error code 202 is ignored.
     */
    public void error(XmlpErrorEvent mEvent) {
        // Error code 202 from the parser is dropped without logging; every other parser error is
        // logged.
        if (mEvent.errorCode == 202) return;
        LogWriter.addEntry(ERROR_BASE+602,
            "XML PARSER ERROR: ["+mEvent.errorCode
            +"] "+mEvent.description);
    }

    public void evalEntity(XmlpEvalEntityEvent mEvent) {}
    public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent mEvent) {}
    public void meta(XmlpMetaEvent mEvent) {}
    public void PI(XmlpPIEvent mEvent) {}
    public void specialSection(XmlpSpecialSectionEvent mEvent) {}
    public void startPrefixMapping(XmlpStartPrefixMappingEvent mEvent) {}

    /**
     * Each 'endElement' means that we are returning to the
     * parent node.
     */
    public void endElement(XmlpEndElementEvent mEvent) {
        // Assumes a matching startElement has set currentNode; a stray end tag would make this
        // dereference null.
        currentNode = currentNode.parent;
    }

    public void startElement(XmlpStartElementEvent mEvent) {
        XmlNode newNode = new XmlNode(mEvent.element);
        XMLAttributeList attrList = parser.getXAttributes();
        newNode.initAttributes(attrList.size());
        for (int i = 0; i < attrList.size(); i++) {
            XMLAttribute attr = attrList.item(i);
            newNode.setAttribute(attr.getName(),attr.getValue());
        }
        // The first element becomes the root; any later element attaches to the current node,
        // which is non-null while inside the root.
        if (rootNode == null) {
            rootNode = newNode;
        } else {
            currentNode.addChild(newNode);
        }
        // The root's parent is null, so the final endElement returns currentNode to null.
        newNode.parent = currentNode;
        currentNode = newNode;
    }

}
