/*
 * Keeps web login sessions in one static map keyed by a random 32-character hex ID, and every map
 * access locks that map. create registers a session after an occasional expiry sweep, find looks
 * one up, setAction records activity and destroy removes it. A session expires after 30 idle
 * minutes, or once the user's nonzero limit has passed since login.
 */
package hds.hitrack.dfmon;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

final class Session
{
 private static final int logCodeBase = 47000;
 private static HashMap sessions = new HashMap();
 private static int idCounter = 1001;
 private static final SecureRandom idRandom = new SecureRandom();
 private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
 static final int FIELD_ACTION = 0;
 static final int FIELD_USER = 1;
 static final int FIELD_LOGIN_TIME = 2;
 static final int FIELD_LAST_ACTIVITY = 3;
 private static long lastExpiryCheck = 0L;
 private SecurityUser account;
 private String id;
 private String action;
 private String userName;
 private Date loginTime;
 private Date lastActivity;
 private long timeoutMs;
 private long idleTimeoutMs;
 private HashMap attributes;
 
 private Session(SecurityUser user) {
  lastActivity = new Date();
  this.loginTime = lastActivity;
  id = generateId();
  account = user;
  // The user's "Valid For" limit (0 = none); the idle limit is fixed at 30 minutes, 1800000 ms.
  this.timeoutMs = user.getValidForMillis();
  idleTimeoutMs = 1800000L;
  this.action = "Logon";
  this.userName = "?";
  attributes = new HashMap();
 }
 
 void destroy() {
  synchronized (sessions) {
   LogWriter.addEntry(47101, new StringBuffer().append("Deleting Session: ").append(id).toString());
   sessions.remove(id);
  }
 }
 
 /**
  * Runs at most once per 10 minutes (600000 ms); other calls return at once. Each pass scans under
  * the lock until it finds one expired session, then destroys it after the scan and starts over,
  * so this loop never changes the map while iterating it. For example, a limit of 3600000 ms
  * expires a session 3700000 ms after login even if it was just active.
  */
 static void expireSessions() {
  long now = new Date().getTime();
  if (now - lastExpiryCheck < 600000L)
   return;
  lastExpiryCheck = now;
  Session expired = null;
  do {
   expired = null;
   synchronized (sessions) {
   Iterator iter = sessions.keySet().iterator();
   while (iter.hasNext() && expired == null) {
    String key = (String)iter.next();
    Session session = (Session)sessions.get(key);
    if (now - session.lastActivity.getTime() > session.idleTimeoutMs
        || (session.timeoutMs > 0 && now - session.loginTime.getTime() > session.timeoutMs))
		    expired = session;
   }
   }
   if (expired != null)
    expired.destroy();
  } while (expired != null);
 }
 
 /**
  * Selectors 0 to 3 give the action, the user name, and the formatted login and last-activity
  * times; others give an "invalid:" string.
  */
 String getField(int selectId) {
  String str = "";
  switch (selectId) {
  
   case FIELD_ACTION:  	  {
    str = action;
    break;
   }
  case FIELD_USER:  		  {
    str = userName;
    break;
   }
  case FIELD_LOGIN_TIME:  		  {
    str = NetUtil.formatDate(loginTime, NetUtil.dayTime);
    break;
   }
  case FIELD_LAST_ACTIVITY:  		  {
    str = NetUtil.formatDate(lastActivity,NetUtil.dayTime);
    break;
   }
  default:  		  {
    str = new StringBuffer().append("invalid: ").append(selectId).toString();
    break;
   }
  }
  return str;
 }
 
 /**
  * Copies the IDs under the lock, so callers get a snapshot that later map changes don't affect.
  */
 static String[] listSessionIds() {
  Vector vector = new Vector(10);
  synchronized (sessions) {
  Iterator iter = sessions.keySet().iterator();
  while (iter.hasNext()) {
   Object next = iter.next();
   vector.add(next);
  }
  }
  return (String[])((String[])vector.toArray(new String[vector.size()]));
 }
 
 /**
  * When the user has a positive limit, counts live sessions holding this same SecurityUser object,
  * and logs when the count has reached the limit. Expired sessions are swept before the new one is
  * added.
  */
 static Session create(SecurityUser user, String userName)
  throws SecurityException
 {
  int maxUsers = user.getMaxConcurrentSessions();
  if (maxUsers > 0) {
   int userCount = 0;
   synchronized (sessions) {
   Iterator iterator = sessions.keySet().iterator();
   while (iterator.hasNext()) {
    Session session = (Session)sessions.get(iterator.next());
    if (session.account == user)
     userCount++;
   }
   }
   if (userCount >= maxUsers)
    LogWriter.addEntry(47602, new StringBuffer().append("User Count Exceeded: ").append(user.getSecurityName()).toString());
  }
  expireSessions();
  Session session = new Session(user);
  session.userName = userName;
  synchronized (sessions) { sessions.put(session.getId(), session); }
  return session;
 }
 
 static Session find(String id) {
  synchronized (sessions) { return (Session)sessions.get(id); }
 }
 
 String getId() {
  return id;
 }
 
 /**
  * Checks the session's attributes first, then the config property when propName is given, then
  * falls back to defaultValue.
  */
 int getInt(String key, String propName, int defaultValue) {
  Integer iAttribute = (Integer)attributes.get(key);
  if (iAttribute != null)
   return iAttribute.intValue();
  if (propName == null)
   return defaultValue;
  return Config.getIntValueOrDefault(propName, defaultValue);
 }
 
 /**
  * A missing value, or one of another type, gives defaultValue.
  */
 long getLong(String key, long defaultValue) {
  try {
   Long lValue = (Long)attributes.get(key);
   if (lValue == null)
    return defaultValue;
   return lValue.longValue();
  } catch (Exception exception) {
   return defaultValue;
  }
 }
 
 String getString(String key, String defaultValue) {
  try {
   String aValue = (String)attributes.get(key);
   if (aValue != null)
    return aValue;
   return defaultValue;
  } catch (Exception exception) {
   return defaultValue;
  }
 }
 
 SecurityUser getUser() {
  return account;
 }
 
 /**
  * Draws 16 random bytes and writes each as two uppercase hex digits, 32 characters in all,
  * retrying until the ID is not already a key. Masking with 0x0F keeps negative bytes in range:
  * the byte 0xA7 (-89) yields "A7".
  */
 private String generateId() {
  byte[] bytes = new byte[16];
  synchronized (sessions) {
   String newId;
   do {
    idRandom.nextBytes(bytes);
    StringBuffer buff = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
     buff.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]);
     buff.append(HEX_DIGITS[bytes[i] & 0x0F]);
    }
    newId = buff.toString();
   } while (sessions.containsKey(newId));
   return newId;
  }
 }
 
 /**
  * Apart from construction, this is the only update to lastActivity, so it is what holds off the
  * 30-minute idle expiry.
  */
 void setAction(String newStatus) {
  action = newStatus;
  lastActivity = new Date();
 }
 
 /**
  * Values are read back with getInt, getLong and getString, which expect an Integer, Long and
  * String respectively.
  */
 void setAttribute(String key, Object value) {
  attributes.put(key, value);
 }
}
