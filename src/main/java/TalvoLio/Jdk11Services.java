package TalvoLio;

/** The JRE calls for JDK 1.1; the same as for 1.4 on current JREs. */
public class Jdk11Services extends Jdk14Services {
}
