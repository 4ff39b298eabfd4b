package TalvoLio;

/** The JRE calls for JDK 1.2 and 1.3; the same as for 1.4 on current JREs. */
public class Jdk12Services extends Jdk14Services {
}
