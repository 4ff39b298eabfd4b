/*
 * Turns a stream of characters into parse events and, optionally, a tree of XmlElement nodes,
 * using a hand-written state machine. Callers push input through feed, write, parseString,
 * parseFile or feedChar. Each character is appended to the optional content capture, counted, then
 * handled by processChar according to parseState, which persists between calls so a document can
 * arrive in pieces. Text, names and values collect in shared buffers and are flushed into emit
 * calls that forward to the XmlEventHandler when one was given. In namespace mode, open element
 * names and namespace counts are kept as parallel stacks so each end tag can be matched and its
 * xmlns declarations dropped. After input ends, endDocument checks the final state; moveTo and
 * tryMoveTo then walk the built tree, rebinding attributes and namespaces to the node reached.
 */
package TalvoLio;

import java.util.Vector;

/**
 * Streaming parser fed one character at a time. It sends events to an XmlEventHandler and, when
 * buildDom is set, builds a tree of XmlElement nodes. Input is processed across calls and is not
 * reset between them.
 */
public class EntryBuilder extends FlagsField {

	public static final int 	ERR_BASE 					= 10000;

	/**
	 * Codes 201 to 210 label the XmlException instances thrown below. For example, endElement uses
	 * this one when a closing name differs from the innermost open name.
	 */
	public static final int 	ERR_UNBALANCED_TAG 			= 201;

	public static final int 	ERR_INVALID_INDEX 			= 202;

	public static final int 	ERR_UNKNOWN_ATTR_PREFIX 	= 203;

	public static final int 	ERR_INVALID_MARKUP 			= 204;

	public static final int 	ERR_INVALID_END_STATE 		= 205;

	public static final int 	ERR_UNCLOSED_ELEMENTS 		= 206;

	public static final int 	ERR_INVALID_PATH 			= 207;

	public static final int 	ERR_NOT_SUPPORTED 			= 208;

	public static final int 	ERR_ILLEGAL_ARGUMENT 		= 209;

	public static final int 	ERR_NO_DOM 					= 210;

	public static final int 	ERR_IO 						= 10201;
	/**
	 * 解析状态
	 */
	private int parseState = 0;
	/**
	 * 上一个字符
	 */
	private char lastChar = 0;
	/**
	 * 倒数第二个字符
	 */
	private char secondLastChar = 0;
	/**
	 * 文本缓冲区
	 */
	private StringBuffer textBuffer = null;
	/**
	 * 实体名缓冲区
	 */
	private StringBuffer entityBuffer = null;
	/**
	 * 名称缓冲区
	 */
	private StringBuffer nameBuffer = null;
	/**
	 * 实体值
	 */
	private StringBuffer entityValue = null;
	/**
	 * 内容缓冲区
	 */
	private StringBuffer contentBuffer = null;
	/**
	 * 元素名
	 */
	private String elementName = null;
	/**
	 * 属性名
	 */
	private String attributeName = null;
	/**
	 * 是否处理命名空间
	 */
	public boolean namespaceAware = false;
	/**
	 * 是否构建DOM
	 */
	public boolean buildDom = false;
	/**
	 * 打开的元素名 {First->Last}
	 */
	public Vector openElementNames = null;
	/**
	 * 打开元素时的命名空间数量 {First->Last}
	 */
	public Vector openElementCounts = null;
	/**
	 * namespaces
	 */
	public Vector namespaces = null;
	/**
	 * attributes
	 */
	public Vector attributes = null;
	/**
	 * localNamespaces
	 */
	private Vector localNamespaces = null;
	/**
	 * rootNode
	 */
	public XmlElement rootNode = null;
	/**
	 * currentNode
	 */
	public XmlElement currentNode = null;
	/**
	 * 默认命名空间
	 */
	private XmlNamespace xmlnsNamespace = null;
	/**
	 * 名称中额外允许的字符
	 */
	public String extraNameChars = "";
	/**
	 * 额外视为空白的字符
	 */
	public String extraSpaceChars = "";
	/**
	 * 标志位
	 */
	public int flags = 0;
	/**
	 * 换行时是否输出文本
	 */
	public boolean trimWhitespace = true;
	/**
	 * 是否在SCRIPT元素中
	 */
	private boolean inScript = false;
	/**
	 * 字符位置
	 */
	public int charPosition = 0;
	/**
	 * 标签开始位置
	 */
	private int elementStart = 0;

	/**
	 * 事件接收者
	 */
	private XmlEventHandler listener = null;

	/**
	 * A target that is not an XmlEventHandler leaves listener null, so every emit method does
	 * nothing while the tree can still be built.
	 */
	public EntryBuilder(Object eventTarget, Object errorTarget) {
		super(errorTarget);
		
		if (eventTarget instanceof XmlEventHandler) listener = (XmlEventHandler) eventTarget;

		// resetFields runs while contentBuffer is still null, so it leaves capture off; the next
		// line then turns capture on, making content capture the default.
		resetFields();
		contentBuffer = new StringBuffer();
	}

	/**
	 * Serves as both getter and setter. A valueless setting returns the current flag as "true" or
	 * "false", while a setting with a value applies it and returns an empty string. Names other
	 * than the three handled here go to the superclass.
	 */
	public String getSetting(NameValuePair setting) throws XmlException {

		if (setting.nameMatches("IgnoreBadAttributePrefixes")) {

			if (setting.valueless) return String.valueOf(isIgnoreBadAttributePrefixes());
			else setIgnoreBadAttributePrefixes(setting.asBoolean());

		} else if (setting.nameMatches("IgnoreBadElementPrefixes")) {

			if (setting.valueless) return String.valueOf(isIgnoreBadElementPrefixes());
			else setIgnoreBadElementPrefixes(setting.asBoolean());

		} else if (setting.nameMatches("CacheContent")) {

			if (setting.valueless) return String.valueOf(isCapturingContent());
			else setCaptureContent(setting.asBoolean());

		} else return super.getSetting(setting);

		return "";
	}

	/**
	* 设置元素没有解析到命名空间URI时使用的默认URI
	* 参数: uri 默认命名空间的URI
	*/
	public void setDefaultNamespace(String uri) {
		// Changes the URI that startElement stores on a built node whose name resolved to no
		// namespace. resetFields replaces this namespace object, so the value must be set again
		// after each reset.
		this.xmlnsNamespace.uri = uri;
	}

	/**
	* 设置遇到错误的XML属性前缀时是否抛出异常。默认值为FALSE，表示发现错误仅触发错误事件
	* 参数: ignore 如果为TRUE则发现错误时抛出异常
	*/
	public void setIgnoreBadAttributePrefixes(boolean ignore) {
		// Bit 1 of flags: setting it makes resolveAttributeNamespace throw on an unknown attribute
		// prefix instead of passing the error to reportError.
		flags = ignore ? flags | 1 : flags & ~1;
	}

	/**
	* 返回遇到错误的XML属性前缀时是否抛出异常
	*/
	public boolean isIgnoreBadAttributePrefixes() {
		return (flags & 1) != 0;
	}

	/**
	* 设置遇到未声明的元素前缀时的处理方式。
	* 如果设置为假，则解析时抛出异常。
	* 如果设置为真，则仅触发错误事件。
	*/
	public void setIgnoreBadElementPrefixes(boolean ignore) {
		// Bit 2 of flags controls resolveElementNamespace. true clears it, so an unknown element
		// prefix goes to reportError; false sets it, so the prefix throws.
		flags = ignore ? flags & ~2 : flags | 2;
	}

	/**
	* 返回遇到未声明的元素前缀时是否抛出异常
	*/
	public boolean isIgnoreBadElementPrefixes() {
		// Returns true exactly when bit 2 is set, which is the case in which unknown element
		// prefixes throw.
		return (flags & 2) != 0;
	}

	/**
	* 重置解析状态和缓冲区
	*/
	private void resetFields() {

		// Clears the whole parse: the state returns to text scanning, and the buffers,
		// open-element stacks, namespaces, attributes and built tree are all replaced.
		parseState = 0;
		// Starting both look-back characters as spaces means the first characters fed cannot match
		// the checks that look back for '/', '-', '?' or ']'.
		lastChar = (char) 32;
		secondLastChar = (char) 32;
		charPosition = 0;
		inScript = false;

		textBuffer = new StringBuffer();
		entityBuffer = new StringBuffer();
		nameBuffer = new StringBuffer();
		entityValue = new StringBuffer();

		elementName = "";
		attributeName = "";

		openElementNames = new java.util.Vector();
		openElementCounts = new java.util.Vector();

		this.xmlnsNamespace = new XmlNamespace("http://www.w3.org/XML/1998/namespace", "xmlns");
		namespaces = new java.util.Vector();
		attributes = new java.util.Vector();
		localNamespaces = new java.util.Vector();
		
		currentNode = null;
		rootNode = null;

		// Only a buffer that already exists is replaced, so whether content is captured survives
		// the reset while the captured text is dropped.
		if (contentBuffer != null) contentBuffer = new StringBuffer();
	}

	/**
	* 返回属性列表中指定名称的属性值，找不到时返回空字符串
	* 参数: name 属性名
	*/
	public String getEntityValue(String name) throws XmlException {

		// Scans in insertion order with a case-sensitive comparison. With duplicate names the
		// first match wins, and no match gives an empty string rather than null.
		for (int i = 0; i < attributes.size(); i++) {
			if (((XmlAttribute) attributes.elementAt(i)).name.equals(name)) return ((XmlAttribute) attributes.elementAt(i)).value;
		}
		return "";
	}

	/**
	* 通知解析器输入已结束，并检查结束状态
	*/
	public void finish() throws XmlException {
		// Passing true makes endDocument also require a built tree when buildDom is on.
		endDocument(true);
	}

	/**
	* 解析一段XML文本。
	* 该方法不会重置解析器，可以多次调用以增量添加内容。
	* 当所有数据添加后，必须调用finish()方法结束解析。
	* 参数: text 
	*/
	public void parseString(String text) throws XmlException {
		feed(text);
	}

	/**
	* 返回当前节点属性的值
	* 参数: name 
	*/
	public String getAttributeValue(String name) throws XmlException {
		// After a move, attributes is the current node's own vector; while a start tag is
		// reported, it holds that tag's attributes.
		return getEntityValue(name);
	}

	/**
	* 从文件读取并解析XML
	* 参数: filename 
	*/
	public void parseFile(String filename) throws XmlException {

		java.io.BufferedReader input = null;

		try {
			input = new java.io.BufferedReader(new java.io.FileReader(filename));

			char[] buffer = new char[10000];
			// Reads in blocks of up to 10000 characters; read returns -1 at end of file, which
			// ends the loop.
			int bytesRead = input.read(buffer, 0, buffer.length);

			// Stops feeding once lastError holds an error, then hands over to checkLastError.
			// endDocument is not called here, so the end-state checks only run if finish is called
			// afterwards.
			while (bytesRead > 0 && lastError == null) {
				for (int i = 0; i < bytesRead; i++)
					feedChar(buffer[i]);

				bytesRead = input.read(buffer, 0, buffer.length);
			}
			checkLastError();
		} catch (java.io.IOException ex) {
			// I/O failures are rethrown wrapped in XmlException; a failure while closing is
			// swallowed in the finally block.
			throw new XmlException(ex);
		} finally {
			try {
				if (input != null) input.close();
			} catch (java.io.IOException ex) {

			}
		}
	}

	/**
	* 重置解析器，清空状态信息、文本缓存、节点树、命名空间和当前节点
	*/
	public void reset() throws XmlException {
		resetState();
	}

	/**
	* 设置是否缓存已解析的原始内容
	* 参数: on 
	*/
	public void setCaptureContent(boolean on) {
		// Turning capture on always starts a new empty buffer, even if capture was already on,
		// which discards text captured so far. Turning it off drops the buffer entirely.
		contentBuffer = on ? new StringBuffer() : null;
	}

	/**
	* 返回是否缓存已解析的原始内容
	*/
	public boolean isCapturingContent() {
		return contentBuffer != null;
	}

	/**
	* 返回当前节点的属性，没有当前节点时返回解析中的属性
	*/
	public java.util.Vector getCurrentAttributes() {
		// While the tree is being navigated, this is the current node's own vector. With no
		// current node, it is the vector collecting attributes for the tag being parsed.
		return currentNode != null ? currentNode.attributes : attributes;
	}

	/**
	* 向属性列表加入一个属性
	* 参数: alias 
	* 参数: uri 
	* 参数: prefix 
	* 参数: value 
	*/
	public void addEntity(String alias, String uri, String prefix, String value) {
		// Appends even when an attribute of the same name is already present; getEntityValue then
		// returns the first one.
		attributes.add(new XmlAttribute(alias, uri, prefix, value));
	}

	/**
	* 返回当前节点上具有指定索引的子节点，第一个子节点索引为0
	* 如果索引值不正确，则抛出异常
	*/
	public XmlElement getElement(int index) throws XmlException {
		// Checks the index first so a bad index raises ERR_INVALID_INDEX before getChild is
		// reached. Both calls need a current node, which moveTo or tryMoveTo sets.
		checkElementIndex(index);
		return currentNode.getChild(index);
	}

	/**
	* 检查元素的索引，如果指定下标的子节点不存在，将抛出异常
	* 参数: index 
	*/
	public void checkElementIndex(int index) throws XmlException {
		if (index < 0 || index >= currentNode.getChildCount()) throw new XmlException(ERR_INVALID_INDEX, "Invalid ElementIndex.");
	}

	/**
	* 返回当前节点的子节点，没有当前节点时返回空的Vector
	*/
	public java.util.Vector getChildren() {
		if (currentNode == null) return new java.util.Vector();
		return currentNode.children;
	}

	/**
	* 返回当前节点的子节点数
	*/
	public int getChildCount() {
		if (currentNode == null) return 0;
		return currentNode.getChildCount();
	}

	/**
	* 返回指定索引的命名空间
	* 参数: index 
	*/
	public XmlNamespace getNamespace(int index) throws XmlException {
		checkNamespaceIndex(index);
		return (XmlNamespace) namespaces.elementAt(index);
	}

	/**
	* 检查命名空间的索引，无效时抛出异常
	* 参数: index 
	*/
	public void checkNamespaceIndex(int index) throws XmlException {
		if (index < 0 || index >= namespaces.size()) throw new XmlException(ERR_INVALID_INDEX, "Invalid NamespaceIndex.");
	}

	/**
	* 返回命名空间的数量
	*/
	public int getNamespaceCount() {
		return namespaces.size();
	}

	/**
	* 追加名称中额外允许的字符
	* 参数: chars 
	*/
	public void addNameChars(String chars) {
		// isNameChar tests these characters for every later character, so they affect tag,
		// attribute and entity names alike.
		if (chars == null) return;
		extraNameChars += chars;
	}

	/**
	* 追加额外视为空白的字符
	* 参数: chars 
	*/
	public void addSpaceChars(String chars) {
		// isWhitespace consults these characters, so they also separate attributes and are split
		// off as trailing ignorable whitespace.
		if (chars == null) return;
		extraSpaceChars += chars;
	}

	/**
	* 设置XML解析器是否构建内部DOM树，开启时同时启用命名空间处理
	* 参数: b 
	*/
	public void setBuildDom(boolean b) {
		buildDom = b;
		// Turning the tree off leaves namespaceAware as it was.
		if (b) namespaceAware = true;
	}

	/**
	* 重置解析器后解析XML文本并构建DOM树
	* 参数: fragment 包含XML内容的字符串
	* 参数: lazy 传给endDocument的fullDocument
	*/
	public void parseFragment(String fragment, boolean lazy) throws XmlException {
		parseWithOptions(fragment, lazy, true);
	}

	/**
	* 解析XML文本并构建DOM树，然后移到根节点
	* 参数: fragment 包含XML内容的字符串
	* 参数: lazy 传给endDocument的fullDocument
	* 参数: reset 是否先重置解析器
	*/
	public void parseWithOptions(String fragment, boolean lazy, boolean reset) throws XmlException {

		// Without a reset, the new fragment continues whatever state and open elements earlier
		// input left behind.
		if (reset) resetState();
		setBuildDom(true);
		feed(fragment);
		// lazy is passed as fullDocument, so false skips only the check that some element was
		// found. The unclosed-element and end-state checks still run.
		endDocument(lazy);

		// Leaves the navigation cursor on the root, so getters such as getQualifiedName and
		// getAttributeValue work immediately.
		moveTo("/");
	}

	/**
	* 将字符串逐个字符送入解析器
	* 参数: text 
	*/
	public void feed(String text) throws XmlException {
		int len = text.length();
		for (int i = 0; i < len; i++)
			feedChar(text.charAt(i));
	}

	/**
	* 将字符数组的一段逐个字符送入解析器
	* 参数: source 
	* 参数: index 开始位置
	* 参数: length 字符数
	*/
	public void write(char[] source, int index, int length) throws XmlException {
		if (source == null || index < 0) return;
		// Clamps length to what is left in the array. For example, index 8 with length 5 on a
		// 10-char array feeds 2 characters; a negative length feeds nothing.
		if (index + length > source.length) length = source.length - index;
		for (int i = 0; i < length; i++)
			feedChar(source[index + i]);

	}

	/**
	* 将文本缓冲区作为字符数据输出
	*/
	public void flushText(boolean any) {
		if (any) flushBuffer(0);
	}

	/**
	* 输出文本缓冲区后重置解析状态
	*/
	public void finishText(boolean any) {
		if (any) flushBuffer(0);
		// Unlike flushText, this also discards the partial tag, the open-element stacks and the
		// built tree. Unlike resetState, it keeps any recorded error.
		resetFields();
	}

	/**
	* 输出文本缓冲区，重置解析状态并清除记录的错误
	*/
	public void resetState() {
		// Pending text goes to the listener as characters before the reset, so it is not lost.
		flushBuffer(0);
		resetFields();
		setLastError((Exception) null);
	}

	/**
	* 输出剩余的文本并检查文档是否完整结束
	*/
	public void endDocument(boolean fullDocument) throws XmlException {

		// Mode 2 sends any trailing whitespace as ignorable whitespace, leaving only the text
		// before it as characters.
		flushBuffer(2);

		// openElementNames is only pushed in namespace mode, which is why this balance check
		// depends on it.
		if (namespaceAware && openElementNames.size() > 0) throw new XmlException(ERR_UNCLOSED_ELEMENTS, "Document contains unbalanced elements.");

		if (buildDom && fullDocument && rootNode == null) throw new XmlException(ERR_NO_DOM, "DOM tree unavailable: no XML markup was found in input text.");

		// Only text scanning (0) and the state just after a tag (8) are valid endings. For
		// example, input ending in "<a" leaves state 1, and input ending in "&amp" with no
		// terminator leaves state 14; both throw.
		if (!(parseState == 0 || parseState == 8)) throw new XmlException(ERR_INVALID_END_STATE, "Invalid end state for parser.");
	}

	/**
	* 返回缓存内容中当前节点对应的片段
	*/
	public String getStartTagText() {
		if (currentNode == null || contentBuffer == null) return "";
		// Slices the captured input using offsets recorded on the node when its tags were parsed.
		// Those offsets are character counts since the last reset, as kept by feedChar.
		return getContentSlice(currentNode.kind, currentNode.position);
	}

	/**
	* 返回缓存内容中当前节点对应的片段
	*/
	public String getEndTagText() {
		if (currentNode == null || contentBuffer == null) return "";
		return getContentSlice(currentNode.index, currentNode.depth);
	}

	/**
	* 参数: start 
	* 参数: stop 
	*/
	public String getContentSlice(int start, int stop) {
		// Delegates to StringUtil.slice on a snapshot of the captured text. The two callers above
		// return early when contentBuffer is null.
		return StringUtil.slice(contentBuffer.toString(), start, stop);
	}

	public String getText() {
		if (currentNode == null) return "";
		return currentNode.text.toString();
	}

	public String getQualifiedName() {
		if (currentNode == null) return "";
		return currentNode.name;
	}

	public String getLocalName() {
		if (currentNode == null) return "";
		return currentNode.localName;
	}

	public String getNamespaceUri() {
		if (currentNode == null) return "";
		return currentNode.namespace;
	}

	public String getParentName() {
		if (currentNode == null || currentNode.parent == null) return "";
		return currentNode.parent.name;
	}

	public String getPrefix() {
		// A name like "a:b" gives "a"; a name with no colon, or one starting with ':', gives an
		// empty prefix.
		int i = getQualifiedName().indexOf(':');
		return i > 0 ? getQualifiedName().substring(0, i) : "";
	}

	public String getTextContent() {
		if (currentNode == null) return "";
		return currentNode.text.toString();
	}

	/**
	* 返回从根节点到当前节点的路径
	*/
	public String getPath() {

		// Returns an empty string rather than "/" when no node is selected.
		if (currentNode == null) return "";
		String rootName = "";
		XmlElement current = currentNode;

		while (current != null) {
			// Each step prepends the ancestor's name, so a node c under b under a yields "/a/b/c".
			// Positions are not included, so same-named siblings share one path.
			rootName = "/" + current.name + rootName;
			current = current.parent;
		}

		return rootName;
	}

	/**
	* 检查路径是否存在，如果返回为真，则moveTo(path)方法不会抛出异常
	* 参数: path 需要检查的路径字符串
	*/
	public boolean hasPath(String path) {

		// Null, empty and "." are reported as not existing, although moveTo treats them as a
		// no-op.
		if (path == null || path.equals("") || path.equals(".")) return false;
		if (rootNode == null) return false;

		java.util.StringTokenizer tokens = new java.util.StringTokenizer(path, "/");
		// An absolute path, or any path when no node is selected, starts from rootNode; otherwise
		// the search starts from the current node.
		boolean first = path.startsWith("/") || currentNode == null;

		XmlElement test = currentNode;

		if (first) test = rootNode;

		// StringTokenizer skips empty tokens, so "/" alone yields none and the loop ends at once
		// with true. first is true only for the first selectStep call.
		while (tokens.hasMoreTokens()) {

			test = test.selectStep(tokens, first);
			if (test == null) return false;
			first = false;
		}
		return true;
	}

	/**
	* 将当前节点移到指定的路径，如果指定的路径不存在，则会抛出异常。
	* 参数: path 路径字符串
	*/
	public void moveTo(String path) throws XmlException {

		// Null, empty and "." leave the current node unchanged without error.
		if (path == null || path.equals("") || path.equals(".")) return;
		if (rootNode == null) throw new XmlException(ERR_NO_DOM, "DOM tree unavailable (set BuildDOM to true and reparse).");

		boolean first = path.startsWith("/");

		// A relative path starts at the current node, or at rootNode when nothing is selected yet;
		// an absolute path always starts at rootNode.
		XmlElement matchingNode = !first && currentNode != null ? currentNode : rootNode;

		// The bare root path needs no selectStep call. Any other path passes the whole tokenizer
		// to a single selectStep call from the starting node.
		if (!path.equals("/")) {
			matchingNode = matchingNode.selectStep(new java.util.StringTokenizer(path, "/"), first);
		}
		if (matchingNode == null) throw new XmlException(ERR_INVALID_PATH, "Invalid XPath.");

		currentNode = matchingNode;
		// After this rebinding, getEntityValue, getNamespace and getNamespaceIndex read the
		// selected node's data.
		attributes = currentNode.attributes;
		namespaces = currentNode.namespaces;
	}

	/**
	* 尝试将当前节点移到指定的路径，返回是否成功。
	* 参数: path 路径字符串
	*/
	public boolean tryMoveTo(String path) {

		if (path == null || path.equals("") || path.equals(".")) return false;
		// Unlike the false returns above, a missing tree still throws, as it does in moveTo.
		if (rootNode == null) throw new XmlException(ERR_NO_DOM, "DOM tree unavailable (set BuildDOM to true and reparse).");

		boolean first = path.startsWith("/");

		XmlElement matchingNode = !first && currentNode != null ? currentNode : rootNode;

		if (!path.equals("/")) {
			matchingNode = matchingNode.selectStep(new java.util.StringTokenizer(path, "/"), first);
		}

		// On failure, the current node and its vectors stay as they were.
		if (matchingNode != null) {
			currentNode = matchingNode;
			attributes = currentNode.attributes;
			namespaces = currentNode.namespaces;
		}
		return (matchingNode != null);
	}

	/**
	* 是否为空白字符
	*/
	private boolean isWhitespace(char ch) {
		// Space, tab, LF, CR and form feed, plus any character added with addSpaceChars.
		return ch == 32 || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' || extraSpaceChars.indexOf(ch) != -1;
	}

	/**
	* 是否为元素和属性名称中允许的字符
	*/
	private boolean isNameChar(char ch) {
		// The built-in set is ASCII letters and digits, '.', '-', '_' and ':'. Any other
		// character, including non-ASCII letters, counts only if added with addNameChars.
		return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-' || ch == '_' || ch == ':' || extraNameChars.indexOf(ch) != -1;
	}

	/**
	* 检查名称，始终通过
	*/
	private boolean checkName(StringBuffer nb) {
		return true;
	}

	/**
	* 追加到缓冲区
	*/
	private void appendChar(char ch) {
		textBuffer.append(ch);
	}

	/**
	* 追加到缓冲区
	*/
	private void appendString(String st) {
		textBuffer.append(st);
	}

	/**
	* 输出文本缓冲区
	* 参数: state 0 作为字符数据，1 作为可忽略空白，2 末尾空白作为可忽略空白，3 输出末尾空白之前的部分并保留其余
	*/
	private void flushBuffer(int state) {

		// An empty buffer emits nothing, so callers can flush freely between tokens.
		if (textBuffer.length() == 0) return;

		switch (state) {

			case 0:

				String characters = textBuffer.toString();
				emitCharacters(characters);

				// In tree mode the text goes to rootNode, which during parsing is the innermost
				// open element. Text before the first element is emitted but not stored.
				if (buildDom && rootNode != null) rootNode.text.append(characters);

				break;

			case 1:

				String whitespace = textBuffer.toString();
				emitIgnorableWhitespace(whitespace);

				break;

			case 2:

				// Walks back over trailing whitespace. For "ab  \n" it stops at 'b', leaving
				// length 2, so "ab" goes out as characters and "  \n" as ignorable whitespace.
				// All-whitespace text ends at 0 and goes out entirely as ignorable whitespace.
				int noWhiteLength = textBuffer.length();
				while (noWhiteLength > 0) {
					if (!isWhitespace(StringUtil.charAt(textBuffer, --noWhiteLength))) {
						noWhiteLength++;
						break;
					}
				}

				if (noWhiteLength > 0) {
					String characters2 = textBuffer.toString().substring(0, noWhiteLength);
					emitCharacters(characters2);

					if (buildDom && rootNode != null) {
						rootNode.text.append(characters2);
					}
				}

				if (noWhiteLength < textBuffer.length()) {
					emitIgnorableWhitespace(textBuffer.toString().substring(noWhiteLength));
				}

				break;

			case 3:

				// Same scan as mode 2, but the trailing whitespace stays buffered instead of being
				// emitted. For "  x \n" it emits "  x" and keeps " \n", which joins the next text
				// or is sent by a later flush.
				int noWhiteLength2 = textBuffer.length();
				while (noWhiteLength2 > 0) {
					if (!isWhitespace(StringUtil.charAt(textBuffer, --noWhiteLength2))) {
						noWhiteLength2++;
						break;
					}
				}

				if (noWhiteLength2 > 0) {
					String characters3 = textBuffer.toString().substring(0, noWhiteLength2);
					emitCharacters(characters3);

					if (buildDom && rootNode != null) rootNode.text.append(characters3);
				}

				textBuffer = new StringBuffer(textBuffer.toString().substring(noWhiteLength2));
				// Returns early so the kept whitespace is not cleared by the setLength below.
				return;
			default:
				break;
		}
		textBuffer.setLength(0);
	}

	/**
	* 找到实体时, 'ch' = 结束字符
	* 参数: ch
	*/
	private void resolveEntity(char ch) {
		// Text collected before the '&' is sent first, so character and entity events stay in
		// input order.
		flushBuffer(0);
		entityValue.setLength(0);
		String entityString = entityBuffer.toString();

		// Predefined and numeric entities are expanded only when a tree is being built; otherwise
		// every entity keeps its literal form unless the listener changes it.
		if (buildDom) {

			if (entityString.equals("lt")) {
				entityValue.append("<");
			} else if (entityString.equals("gt")) {
				entityValue.append(">");
			} else if (entityString.equals("amp")) {
				entityValue.append("&");
			} else if (entityString.equals("apos")) {
				entityValue.append("'");
			} else if (entityString.equals("quot")) {
				entityValue.append("\"");
			} else if (entityString.startsWith("#")) {
				try {
					// "#65" and "#x41" both give 'A'. A malformed number is caught and falls back to
					// the literal text below.
					char entityChar = entityString.startsWith("#x") ? (char) Integer.parseInt(entityString.substring(2), 16) : (char) Integer.parseInt(entityString.substring(1));
					entityValue.append(entityChar);
				} catch (Exception ex) {

				}
			}
		}

		// Unknown names, and every entity when buildDom is off, fall back to the literal text.
		// "&foo;" stays "&foo;", while "&foo " gives "&foo" because the space is not part of the
		// entity.
		if (entityValue.length() == 0) {
			entityValue.append('&');
			entityValue.append(entityString);
			if (ch == ';') entityValue.append(ch);
		}

		// The listener may replace the value in place before the caller copies it into text or an
		// attribute value.
		emitEntity(entityString, entityValue);
		entityBuffer.setLength(0);
	}

	/**
	* 元素名读取完成
	*/
	private void onElementName() {

		// Text before the tag is flushed now so its events come before the start-element event.
		flushBuffer(0);
		elementName = nameBuffer.toString();
		nameBuffer.setLength(0);
		attributeName = "";

		// The namespace count is recorded before any of this tag's xmlns attributes are parsed, so
		// endElement can later drop exactly the declarations made on this element.
		if (namespaceAware) {
			openElementNames.addElement(elementName);
			openElementCounts.addElement(new Integer(getNamespaceCount()));
		}
	}

	/**
	* 属性名读取完成
	*/
	private void onAttributeName() {
		// nameBuffer is cleared so it can collect the attribute's value next; onAttributeValue
		// reads the value from it.
		attributeName = nameBuffer.toString();
		nameBuffer.setLength(0);
	}

	/**
	* 属性值读取完成
	*/
	private void onAttributeValue() {

		// Any attribute whose name starts with "xmlns" is taken as a declaration. Because
		// startElement resolves the element's name only at '>', the binding already applies to
		// this element's own prefix and to its later attributes.
		if (namespaceAware && attributeName.startsWith("xmlns")) {

			// "xmlns:a" declares prefix "a". A bare "xmlns" declares the default namespace, which
			// unprefixed element names look up under the prefix "".
			String namespacePrefix = attributeName.indexOf(":") < 0 ? "" : attributeName.substring(attributeName.indexOf(":") + 1);
			String namespaceUri = nameBuffer.toString();

			XmlNamespace nsDec = new XmlNamespace(namespaceUri, namespacePrefix);

			namespaces.add(nsDec);
			localNamespaces.addElement(nsDec);
			emitStartPrefixMapping(namespacePrefix, namespaceUri);
		} else {

			StringBuffer attNamespacePrefix = new StringBuffer();
			StringBuffer attNamespaceUri = new StringBuffer();
			// With flag bit 1 set, an unknown prefix throws and stops parsing. Otherwise
			// reportError receives it and the attribute is kept with an empty prefix and URI.
			resolveAttributeNamespace(attributeName, attNamespacePrefix, attNamespaceUri);

			// The stored name drops any prefix: "xml:lang" is added as "lang" with prefix "xml".
			// With no colon, indexOf gives -1 and the whole name is kept.
			addEntity(attributeName.substring(attributeName.indexOf(":") + 1), attNamespaceUri.toString(), attNamespacePrefix.toString(), nameBuffer.toString());

		}
		attributeName = "";
		nameBuffer.setLength(0);
	}

	/**
	* 空元素：开始并立即结束
	*/
	private void endEmptyElement() throws XmlException {
		// endElement takes the closing name from nameBuffer, and startElement clears elementName,
		// so the name is copied first. Start and end events then fire back to back with empty set
		// to true.
		nameBuffer.setLength(0);
		nameBuffer.append(elementName);
		startElement(true);
		endElement(true);
	}

	/**
	* 开始元素
	* 参数: empty 
	*/
	private void startElement(boolean empty) throws XmlException {

		StringBuffer elementLocalName = new StringBuffer();
		StringBuffer elementNamespaceUri = new StringBuffer();
		StringBuffer elementNamespacePrefix = new StringBuffer();

		if (namespaceAware) {
			resolveElementNamespace(elementName, elementLocalName, elementNamespaceUri, elementNamespacePrefix); // checks and resolves tag namespace
		} else {
			elementLocalName.append(elementName);
		}
		// The match is case-insensitive. While inScript is set, state 1 turns start tags back into
		// text, and only end tags, comments, declarations and instructions are still parsed.
		if (elementName.equalsIgnoreCase("SCRIPT")) inScript = true;

		this.emitStartElement(elementNamespaceUri.toString(), elementLocalName.toString(), elementName, empty);

		if (buildDom) {
			String resolve = elementNamespaceUri.toString();

			if (resolve.length() == 0) {
				resolve = xmlnsNamespace.uri;
			}
			// The new node is built with the previous rootNode as its first argument and becomes
			// rootNode, which therefore points at the innermost open element while parsing. It
			// receives the attribute vector, a cloned snapshot of the in-scope namespaces, the
			// tag's start offset and the current position.
			rootNode = new XmlElement(rootNode, resolve, elementName, elementNamespacePrefix.toString(), elementLocalName.toString(), attributes, (java.util.Vector) namespaces.clone(), elementStart, charPosition);

		}

		// Fresh vectors are created so the next tag's attributes are not added to the vector just
		// handed to the node.
		attributes = new java.util.Vector();
		localNamespaces = new java.util.Vector();
		elementName = "";
	}

	/**
	* 结束元素
	* 参数: empty 
	*/
	private void endElement(boolean empty) throws XmlException {

		// Text inside the element is flushed to it before rootNode moves up to the parent.
		flushBuffer(0);

		String closingElementName = nameBuffer.toString();

		StringBuffer elementLocalName = new StringBuffer();
		StringBuffer elementNamespaceUri = new StringBuffer();
		StringBuffer elementNamespacePrefix = new StringBuffer();

		if (namespaceAware) {
			resolveElementNamespace(closingElementName, elementLocalName, elementNamespaceUri, elementNamespacePrefix); // checks and resolves tag namespace
		} else {
			elementLocalName.append(closingElementName);
		}

		if (inScript && closingElementName.equalsIgnoreCase("SCRIPT")) inScript = false;

		this.emitEndElement(elementNamespaceUri.toString(), elementLocalName.toString(), closingElementName, empty);

		if (buildDom) {
			// For an end tag, position gets the offset just past its '>' and depth the offset of
			// the latest '<'.
			rootNode.position = charPosition;
			rootNode.depth = elementStart;

			// The outermost element has no parent, so rootNode stays on it after its end tag; that
			// node later serves as the tree root.
			if (rootNode.parent != null) {
				rootNode.parent.addChild(rootNode);
				rootNode = rootNode.parent;
			}
		}

		if (namespaceAware) {
			// Closing names are compared exactly, case included, against the innermost open name,
			// so "<a></b>" throws here. The listener has already received the end event by this
			// point.
			if (openElementNames.isEmpty() || !closingElementName.equals(openElementNames.lastElement())) throw new XmlException(ERR_UNBALANCED_TAG, "Unbalanced element tag.");

			int namespaceCount = getNamespaceCount();
			// Example: if two declarations were in scope when <a xmlns:p="u"> opened, the stored
			// count is 2. With 3 now, the loop below ends the mapping for p and removes it.
			int elementNamespaceCount = ((Integer) openElementCounts.lastElement()).intValue();
			openElementCounts.setSize(openElementCounts.size() - 1);
			openElementNames.setSize(openElementNames.size() - 1);

			// The element's own declarations go out of scope, innermost first.
			for (int i = namespaceCount; i > elementNamespaceCount; i--) {
				emitEndPrefixMapping(getNamespace(i - 1).prefix);
				namespaces.removeElementAt(i - 1);
			}

		}
		nameBuffer.setLength(0);
	}

	/**
	* 处理注释
	*/
	private void handleComment() {
		flushBuffer(0);
		emitComment(nameBuffer.toString());
		nameBuffer.setLength(0);
	}

	/**
	* 处理处理指令
	*/
	private void handleProcessingInstruction() {
		flushBuffer(0);
		emitPI(nameBuffer.toString());
		nameBuffer.setLength(0);
	}

	/**
	* 处理声明
	*/
	private void handleDeclaration() {
		flushBuffer(0);
		emitMeta(nameBuffer.toString());
		nameBuffer.setLength(0);
	}

	/**
	* 处理特殊段(如CDATA)
	*/
	private void handleCData() {
		// Only a section named exactly "CDATA" adds its text to the tree; other names, as in
		// "<![IGNORE[...]]>", only produce the event.
		emitSpecialSection(nameBuffer.toString(), textBuffer.toString());

		if (buildDom && nameBuffer.toString().equals("CDATA") && rootNode != null) {
			rootNode.text.append(textBuffer);
		}

		nameBuffer.setLength(0);
		// textBuffer held only the section body, because the text before it was flushed when the
		// tag began.
		textBuffer.setLength(0);
	}

	/**
	* 解析元素名的前缀和命名空间
	*/
	private void resolveElementNamespace(String elementName, StringBuffer localName, StringBuffer namespaceUri, StringBuffer namespacePrefix) throws XmlException {

		int separatorIndex = elementName.indexOf(':');

		// With no colon, indexOf gives -1 and the whole name is the local name; "p:item" gives
		// local name "item" and prefix "p".
		localName.append(elementName.substring(separatorIndex + 1));

		if (separatorIndex > 0) namespacePrefix.append(elementName.substring(0, separatorIndex));

		int index = getNamespaceIndex(separatorIndex > 0 ? elementName.substring(0, separatorIndex) : "");

		// An unprefixed name outside any default namespace simply has none.
		if (index < 0 && separatorIndex <= 0) return;

		if (index < 0) {

			XmlException ex = new XmlException(ERR_INVALID_INDEX, "Unknown element prefix (can't find namespace).");

			// Bit 2 decides whether the error is thrown or passed to reportError. If it is
			// reported, the URI stays empty, and startElement stores the default namespace URI
			// instead.
			if ((flags & 2) != 0) throw ex;
			else reportError(ex);
		} else {
			namespaceUri.append(getNamespace(index).uri);
		}
	}

	/**
	* 返回与命名空间前缀相关联的命名空间的索引
	* 如果没有找到命名空间，则返回-1
	* 参数: prefix 
	*/
	public int getNamespaceIndex(String prefix) throws XmlException {
		// Searches from the most recent declaration backwards, so an inner redeclaration of a
		// prefix hides an outer one.
		for (int i = this.getNamespaceCount() - 1; i >= 0; i--) {
			if (getNamespace(i).prefix.equals(prefix)) return i;
		}
		return -1;
	}

	/**
	* 解析属性名的前缀和命名空间
	*/
	private int resolveAttributeNamespace(String attributeName, StringBuffer namespacePrefix, StringBuffer namespaceUri) throws XmlException {

		int index = attributeName.indexOf(':');

		// Unprefixed attributes get no namespace at all; unlike element names, they do not use the
		// default namespace.
		if (index == -1) return -1;

		String prefix = attributeName.substring(0, index);

		// The xml prefix is bound without any declaration.
		if (prefix.equals("xml")) {
			namespaceUri.append("http://www.w3.org/XML/1998/namespace");
			namespacePrefix.append("xml");
			return -1;
		}

		index = getNamespaceIndex(prefix);

		if (index < 0) {

			XmlException ex = new XmlException(ERR_UNKNOWN_ATTR_PREFIX, "Unknown attribute prefix (can't find namespace).");

			if ((flags & 1) != 0) throw ex;
			else reportError(ex);
		} else {
			namespaceUri.append(getNamespace(index).uri);
			namespacePrefix.append(prefix);
		}
		// Returns -1 for unprefixed or xml-prefixed names and for an unknown prefix that was only
		// reported.
		return index;
	}

	/**
	* 解析一个字符
	* 参数: ch 
	*/
	public void feedChar(char ch) throws XmlException {
		// Each character is captured and counted before it is parsed. charPosition is therefore
		// the number of characters fed since the last reset, and it doubles as an offset into
		// contentBuffer.
		if (contentBuffer != null) contentBuffer.append(ch);
		charPosition++;
		processChar(ch);
	}

	/**
	* 按当前解析状态处理字符
	* 参数: ch 
	*/
	private void processChar(char ch) throws XmlException {

		// Each case consumes ch in the current state. A few cases fall through or call processChar
		// again, so one character can be handled by two states in turn.
		switch (parseState) {

			case 8: // 'TAG_FINISHED'

				// After a tag, whitespace is held back. The first other character sends it as
				// ignorable whitespace and falls through to be scanned as ordinary text.
				if (!isWhitespace(ch)) {
					flushBuffer(1);
					parseState = 0;
				} else {
					appendChar(ch);
					break;
				}

			case 0: // 文本扫描

				switch (ch) {

					case '<': // LT

						// charPosition already counts this '<', so subtracting one gives its
						// zero-based offset; for input "x<a>" it is 1.
						elementStart = charPosition - 1;
						// Trailing whitespace before a tag is split off as ignorable whitespace.
						flushBuffer(2);
						nameBuffer.setLength(0);
						parseState = 2;
						break;

					case '&':

						entityBuffer.setLength(0);
						parseState = 14;
						break;

					case '\n': // LF

						appendChar(ch);
						// With trimWhitespace on, each line break emits the line's text while
						// holding back its trailing whitespace.
						if (trimWhitespace) flushBuffer(3);
						break;

					default:

						appendChar(ch);
						break;
				}
				break;

			case 2: // LT

				// In namespace mode, a '<' not followed by a name character, '/', '?' or '!' is
				// literal text. For "a < b" the '<' goes into the buffer and the space is
				// rescanned as text.
				if (namespaceAware && !isNameChar(ch) && ch != '/' && ch != '?' && ch != '!') {
					appendChar('<');
					parseState = 0;
					processChar(ch);
					return;
				}

				// Falls through so the first character after '<' is handled as part of the tag
				// name.
				parseState = 1;

			case 1: // 标签名

				if (isNameChar(ch)) {
					nameBuffer.append(ch);
				} else if (ch == '!') {
					nameBuffer.setLength(0);
					flushBuffer(0);
					parseState = 22;
				} else if (ch == '?') {
					nameBuffer.setLength(0);
					flushBuffer(0);
					parseState = 21;
				} else if (ch == '/' && this.lastChar == '<') {
					parseState = 13;
				} else if (inScript) {
					appendChar('<');
					appendString(nameBuffer.toString());
					parseState = 0;
					processChar(ch);
					return;
				} else if (!checkName(nameBuffer)) {
					appendChar('<');
					appendString(nameBuffer.toString());
					parseState = 0;
					processChar(ch);
					return;
				} else {
					onElementName();

					if (ch == '>') {
						// lastChar is '/' only when the tag ended with "/>".
						if (this.lastChar == '/') endEmptyElement();
						else startElement(false);
						parseState = 8;
					} else {
						parseState = 3;
					}
				}

				break;

			case 13: // 结束标签名
				if (isNameChar(ch)) {
					nameBuffer.append(ch);
				} else {
					// The terminating character is rescanned in state 29, which skips whitespace
					// and ends the element at the first other character.
					parseState = 29;
					processChar(ch);
				}
				break;

			case 3: // AFTEROPENTAG

				// A '/' here is only remembered in lastChar, so a following '>' closes the element
				// as empty.
				if (isWhitespace(ch)) {
					break;
				} else if (ch == '/') {
					// 不进行任何动作
				} else if (ch == '>') {
					if (this.lastChar == '/') endEmptyElement();
					else startElement(false);
					parseState = 8;
				} else {
					nameBuffer.append(ch);
					parseState = 4;
					break;
				}
				break;

			case 4: // 属性名

				// A name ends at whitespace, '=', '>' or '/'. Without '=', the attribute is added
				// at once with an empty value because nameBuffer was just cleared; "<a x>" gives x
				// with value "".
				if (isWhitespace(ch) || ch == '>' || ch == '=' || ch == '/') {
					onAttributeName();

					if (isWhitespace(ch)) parseState = 5;
					else {
						if (ch != '=') onAttributeValue();

						if (ch == '>') {
							if (this.lastChar == '/') endEmptyElement();
							else startElement(false);
							parseState = 8;

						} else {
							parseState = ch == '=' ? 6 : 5;
						}
					}

				} else {
					nameBuffer.append(ch);
					break;
				}
				break;

			case 5: // AFTER属性名

				if (isWhitespace(ch)) break;
				switch (ch) {

					case '=':
						parseState = 6;
						break;

					case '>':

						onAttributeValue();

						if (this.lastChar == '/') endEmptyElement();
						else startElement(false);
						parseState = 8;
						break;

					// Another name after whitespace means the previous attribute had no value: in
					// "<a x y=1>", x is added empty before y starts.
					default:
						onAttributeValue();
						nameBuffer.append(ch);
						parseState = 4;
						break;
				}
				break;

			case 6: // 属性值之前

				if (isWhitespace(ch)) break;
				switch (ch) {

					case '\'':
						parseState = 11;
						break;

					case '"':
						parseState = 12;
						break;

					case '&':
						entityBuffer.setLength(0);
						parseState = 15;
						break;

					case '>':

						if (namespaceAware) throw new XmlException(ERR_INVALID_MARKUP, "Invalid XML markup."); // 命名空间模式下属性值缺失

						onAttributeValue();
						if (this.lastChar == '/') endEmptyElement();
						else startElement(false);
						parseState = 8;
						break;

					default:
						nameBuffer.append(ch);
						parseState = 7;
						break;
				}
				break;

			case 7: // 未加引号的属性值
				if (ch == '&') {
					entityBuffer.setLength(0);
					parseState = 15;
				} else if (isWhitespace(ch) || ch == '>') {

					// In "<a x=1/>" the collected value is "1/", so its last character is dropped
					// before the empty element is closed.
					if (ch == '>' && this.lastChar == '/') nameBuffer.setLength(nameBuffer.length() - 1);

					onAttributeValue();

					if (ch == '>') {
						if (this.lastChar == '/') endEmptyElement();
						else startElement(false);
						parseState = 8;
					} else {
						parseState = 3;
					}

				} else
					nameBuffer.append(ch);
				break;

			case 11: // 单引号属性值 (')

				switch (ch) {
					case '\'':
						// The closing quote adds the attribute; whitespace and '>' inside the
						// quotes stay part of the value.
						onAttributeValue();
						parseState = 3;
						break;

					case '&':
						entityBuffer.setLength(0);
						parseState = 16;
						break;

					default:
						nameBuffer.append(ch);
						break;

				}
				break;

			case 12: // 双引号属性值 (")

				switch (ch) {

					case '"':
						onAttributeValue();
						parseState = 3;
						break;

					case '&':
						entityBuffer.setLength(0);
						parseState = 17;
						break;

					default:
						nameBuffer.append(ch);
						break;
				}
				break;

			case 14: // 文本中的实体
			case 15: // 未加引号属性值中的实体
			case 16: // 单引号属性值中的实体 (')
			case 17: // 双引号属性值中的实体 (")
				// Name characters and '#' extend the entity name. For "&lt;" the buffer becomes
				// "lt", and the ';' resolves it.
				if (isNameChar(ch) || ch == '#') entityBuffer.append(ch);
				else {
					resolveEntity(ch);
					// The parse state still records where the entity appeared, so the value goes
					// to the text buffer or to the attribute value being collected. The state then
					// returns to that context.
					switch (parseState) {
						case 14:
							this.appendString(entityValue.toString());
							break;

						case 15:
						case 16:
						case 17:
							nameBuffer.append(entityValue.toString());
							break;
					}

					switch (parseState) {
						case 14:
							parseState = 0;
							break;
						case 15:
							parseState = 7;
							break;
						case 16:
							parseState = 11;
							break;
						case 17:
							parseState = 12;
							break;
					}
					// When an entity ends without ';', as in "&amp x", the terminating character
					// belongs to the surrounding text or value. It is rescanned in the state just
					// restored.
					if (ch != ';') {
						processChar(ch);
						return;
					}

					break;
				}
				break;

			case 18: // 结束标签名之后的多余内容
				// Extra content after an end tag's name, as in "</a b>", is an error in namespace
				// mode. Otherwise it is skipped up to '>' and scanning resumes as text; state 29
				// has already ended the element.
				if (namespaceAware) throw new XmlException(ERR_INVALID_MARKUP, "Invalid XML markup.");
				else if (ch == '>') parseState = 0;
				break;

			case 19: //HASBANGTAG
				// After "<!-", a second '-' begins a comment. Anything else makes it a declaration
				// that keeps the '-' already collected.
				if (ch == '-') {
					nameBuffer.setLength(0);
					parseState = 20;
				} else {
					parseState = 23;
					nameBuffer.append(ch);
				}
				break;

			case 20: //IN_COMMENT
				// For "<!--abc-->" the buffer holds "abc--" when '>' arrives, and the last two
				// characters are dropped.
				if (ch == '>' && this.lastChar == '-' && secondLastChar == '-') {
					nameBuffer.setLength(nameBuffer.length() - 2);
					handleComment();
					parseState = 8;
				} else {
					nameBuffer.append(ch);
					break;
				}
				break;

			case 21: // 处理指令
				// For "<?pi data?>" the trailing '?' is dropped, so the instruction text is "pi
				// data".
				if (ch == '>' && this.lastChar == '?') {
					nameBuffer.setLength(nameBuffer.length() - 1);
					handleProcessingInstruction();
					parseState = 8;
				} else {
					nameBuffer.append(ch);
					break;
				}
				break;

			case 22:  //  !
				// '[' begins a marked section such as CDATA, whose name is gathered in state 25.
				if (ch == '[') {
					parseState = 25;
				} else if (ch == '-') {
					nameBuffer.append(ch);
					parseState = 19;
				} else {
					parseState = 23;
					nameBuffer.append(ch);
				}
				break;

			case 23: // 声明

				if (ch == '>') {
					parseState = 8;
					handleDeclaration();
				} else {

					// Quoted strings and bracketed parts are tracked so that a '>' inside them, as
					// in a DOCTYPE internal subset, does not end the declaration.
					if (ch == '[') parseState = 28;
					else if (ch == '"') parseState = 27;
					else if (ch == '\'') parseState = 26;

					nameBuffer.append(ch);
					break;
				}
				break;

			case 24: // 特殊段内容

				// For "<![CDATA[x]]>" the body collects "x]]" and the two brackets are removed.
				// The state returns to 0, not 8, so whitespace that follows counts as text.
				if (ch == '>' && this.lastChar == ']' && secondLastChar == ']') {

					textBuffer.setLength(textBuffer.length() - 2);
					handleCData();
					parseState = 0;
				} else {
					textBuffer.append(ch);
					break;
				}
				break;

			case 25: // gathering tagname

				// Whitespace inside the section name is dropped.
				if (ch == '[') parseState = 24;
				else if (!isWhitespace(ch)) nameBuffer.append(ch);
				break;

			case 26: // 声明中的单引号字符串 '

				if (ch == '\'') parseState = 23;
				nameBuffer.append(ch);
				break;

			case 27: // 声明中的双引号字符串 \"

				if (ch == '"') parseState = 23;
				nameBuffer.append(ch);
				break;

			case 28: // 声明中的方括号部分

				if (ch == ']') parseState = 23;
				nameBuffer.append(ch);
				break;

			case 29: // 结束标签名之后

				// Whitespace after the end-tag name is skipped. The case then falls through to the
				// default case, which does nothing further.
				if (!isWhitespace(ch)) {
					if (!checkName(nameBuffer)) {

						appendString("</");
						appendString(nameBuffer.toString());
						parseState = 0;
						processChar(ch);
						return;
					}

					endElement(false);
					parseState = ch == '>' ? 8 : 18;
				}

			default:
				break;
		}

		// Both look-back characters are updated at the end of every call that does not return
		// early. The comment, instruction and section endings above depend on them.
		secondLastChar = this.lastChar;

		this.lastChar = ch;
	}

	public void emitCharacters(String st) {
		// Text passes through StringUtil.convertText before reaching the listener; text stored in
		// the tree by flushBuffer is not passed through it.
		if (listener != null) listener.fireCharacters(StringUtil.convertText(st));
	}

	public void emitStartPrefixMapping(String prefix, String uri) {
		if (listener != null) listener.fireStartPrefixMapping(prefix, uri);
	}

	public void emitEndPrefixMapping(String prefix) {
		if (listener != null) listener.fireEndPrefixMapping(prefix);
	}

	public void emitIgnorableWhitespace(String st) {
		if (listener != null) listener.fireIgnorableWhitespace(st);
	}

	/**
	* 参数: ename 实体名
	* 参数: entityValue 实体值，监听器可修改
	*/
	public void emitEntity(String ename, StringBuffer entityValue) {
		if (listener != null) {
			// A one-element array lets the listener return a replacement, which is then written
			// back into the caller's buffer. Without a listener the value stays as resolved.
			String[] valuePass = new String[] { entityValue.toString() };

			listener.fireEvalEntity(ename, valuePass);
			entityValue.setLength(0);
			entityValue.append(valuePass[0]);
		}
	}

	public void emitStartElement(String emn, String eln, String ename, boolean empty) {
		if (listener != null) listener.fireStartElement(emn, eln, ename, empty);
	}

	public void emitEndElement(String emn, String eln, String ename, boolean empty) {
		if (listener != null) listener.fireEndElement(emn, eln, ename, empty);
	}

	public void emitPI(String st) {
		if (listener != null) listener.firePI(st);
	}

	public void emitComment(String st) {
		if (listener != null) listener.fireComment(st);
	}

	public void emitSpecialSection(String type, String st) {
		if (listener != null) listener.fireSpecialSection(type, st);
	}

	public void emitMeta(String st) {
		if (listener != null) listener.fireMeta(st);
	}

	public void fireError(int code, String description) {
		// Forwards the code and description only when a listener is set.
		if (listener != null) listener.fireError(code, description);
	}
}
