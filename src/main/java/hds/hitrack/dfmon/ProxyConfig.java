/*
 * Holds one proxy setting backed by a SecurityStore item, renders it as HTML form rows, and
 * applies a submitted form back to the store. The constructor loads type, host, port, user and
 * password from the named item through loadFromInstance. applyForm may delete, create or copy
 * items before it writes field values, and then it saves the store. The item field slots used
 * throughout are 1 user, 2 password, 3 host, 4 type short name and 5 port. Caching proxies are
 * offered only when the caller allows them and the FeatureSet setting contains "hproxy".
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class ProxyConfig {
   private static final int ERROR_BASE = 90000;
   private static final int TYPE_NONE = 0;
   private static final int TYPE_HTTP_TUNNEL = 1;
   private static final int TYPE_SOCKS4 = 2;
   private static final int TYPE_SOCKS5 = 3;
   private static final int TYPE_CACHING_PROXY = 4;
   /**
    * Form labels indexed by proxy type; Caching Proxy must stay last, because getFormHtml hides it
    * by shortening the count.
    */
   private static String[] TYPE_NAMES = new String[]{"None", "HTTP Tunnel", "SOCKS4", "SOCKS5", "Caching Proxy"};
   /**
    * Stored in item field 4 to tell tunnel and SOCKS items apart; loadFromInstance maps the stored
    * name back to the type index.
    */
   private static String[] TYPE_SHORT_NAMES = new String[]{"None", "Tunnel", "SOCKS4", "SOCKS5", ""};
   private static String PASSWORD_MASK = "*****";
   /**
    * Read from config once, then shared by every instance.
    */
   private static String featureSetCache = null;
   private Field proxyInstance;
   private int proxyType = 0;
   private String host = "";
   private int port;
   private String username = "";
   private String password = "";
   private boolean cachingProxyAllowed;

   ProxyConfig(String proxyName, boolean cachingProxyAllowed) {
      this.port = 1080;
      this.cachingProxyAllowed = cachingProxyAllowed;
      if(featureSetCache == null) {
         featureSetCache = Config.getStringValueOrDefault("FeatureSet", "").toLowerCase();
      }

      if(featureSetCache.indexOf("hproxy") < 0) {
         this.cachingProxyAllowed = false;
      }

      if(proxyName == null) {
         this.proxyInstance = null;
      } else {
         this.proxyInstance = SecurityStore.getItem(proxyName);
         if(this.proxyInstance != null) {
            this.loadFromInstance();
         } else {
            LogWriter.addEntry(90501, (new StringBuffer()).append("(SO-Display) No instance: ").append(proxyName).toString());
         }
      }

   }

   String getFormHtml() {
      StringBuilder buf = new StringBuilder(1000);
      int count = TYPE_NAMES.length;
      // Dropping the last entry removes "Caching Proxy" from the list.
      if(!this.cachingProxyAllowed) {
         --count;
      }

      buf.append("<tr> <th>Proxy Type:</th>");
      buf.append("<td> <select name=\"cfg_proxyType\" onChange=\"top.showProxy(this)\" >\n");

      for(int i = 0; i < count; ++i) {
         buf.append("<option");
         if(i == this.proxyType) {
            buf.append(" selected ");
         }

         buf.append((new StringBuffer()).append(">").append(TYPE_NAMES[i]).append("</option>\n").toString());
      }

      buf.append("</select></td></tr>\n");
      if(this.proxyInstance != null) {
         buf.append((new StringBuffer()).append("<input type=\"hidden\" name=\"cfg_proxyName\" value=\"").append(escapeAttribute(this.proxyInstance.getLabel(0))).append("\">\n").toString());
      }

      buf.append("<tr> <th>Proxy Host or IP:</th>");
      buf.append("<td><input type=\"text\" name=\"cfg_proxyHost\" value=\"");
      // With type None every input is rendered disabled and empty.
      if(this.proxyType == 0) {
         buf.append("\" DISABLED CLASS=cedisab ");
      } else {
         buf.append((new StringBuffer()).append(escapeAttribute(this.host)).append("\" CLASS=ceenab").toString());
      }

      buf.append("size=\"30\" maxlength=\"30\"></input></td></tr>\n");
      buf.append("<tr> <th>Proxy Port:</th>");
      buf.append("<td><input type=\"text\" name=\"cfg_proxyPort\" value=\"");
      if(this.proxyType == 0) {
         buf.append("\" DISABLED CLASS=cedisab ");
      } else {
         buf.append((new StringBuffer()).append(this.port).append("\" CLASS=ceenab").toString());
      }

      buf.append("size=\"6\" maxlength=\"6\"></input></td></tr>\n");
      buf.append("<tr> <th>Proxy Username:</th>");
      buf.append("<td><input type=\"text\" name=\"cfg_proxyUser\" value=\"");
      if(this.proxyType == 0) {
         buf.append("\" DISABLED CLASS=cedisab ");
      } else {
         buf.append((new StringBuffer()).append(escapeAttribute(this.username)).append("\" CLASS=ceenab").toString());
      }

      buf.append("size=\"30\" maxlength=\"30\"></input></td></tr>\n");
      if(this.password.length() > 0) {
         ;
      }

      buf.append("<tr> <th>Proxy Password:</th>");
      buf.append("<td><input type=\"password\" name=\"cfg_proxyPass1\" value=\"");
      if(this.proxyType == 0) {
         buf.append("\" DISABLED CLASS=cedisab ");
      } else {
         // The stored password is never sent to the browser; the mask goes out instead, and
         // applyForm treats the mask as unchanged.
         buf.append((new StringBuffer()).append(PASSWORD_MASK).append("\" CLASS=ceenab").toString());
      }

      buf.append("size=\"18\" maxlength=\"30\"></input>");
      buf.append("<input type=\"password\" name=\"cfg_proxyPass2\" value=\"");
      if(this.proxyType == 0) {
         buf.append("\" DISABLED CLASS=cedisab ");
      } else {
         buf.append((new StringBuffer()).append(PASSWORD_MASK).append("\" CLASS=ceenab").toString());
      }

      buf.append("size=\"18\" maxlength=\"30\"></input></td></tr>\n");
      return buf.toString();
   }

   String getInstanceName() {
      return this.proxyInstance == null?"None":this.proxyInstance.getLabel(0);
   }

   private static String escapeAttribute(String s) {
      if(s == null) {
         return null;
      }

      // Replaces the five HTML-special characters with entities, so a quote in a host name stays
      // inside the quoted value attribute; null is returned as null.
      StringBuilder out = new StringBuilder(s.length() + 16);
      for(int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         switch(c) {
         case '&':
            out.append("&amp;");
            break;
         case '<':
            out.append("&lt;");
            break;
         case '>':
            out.append("&gt;");
            break;
         case '\"':
            out.append("&quot;");
            break;
         case '\'':
            out.append("&#39;");
            break;
         default:
            out.append(c);
         }
      }

      return out.toString();
   }

   boolean applyForm(HTTPService http) {
      int index = 0;
      boolean applied = false;
      int newType = 0;
      String name = null;
      Object pass = null;
      String formType = http.getParam("cfg_proxyType");
      int setType = -1;

      int attemptCount;
      // Matches the submitted label against TYPE_NAMES, ignoring case; no match is logged and
      // treated as None.
      for(attemptCount = 0; setType < 0 && attemptCount < TYPE_NAMES.length; ++attemptCount) {
         if(TYPE_NAMES[attemptCount].equalsIgnoreCase(formType)) {
            setType = attemptCount;
         }
      }

      if(setType < 0) {
         LogWriter.addEntry(90502, (new StringBuffer()).append("Failed to Determine Proxy Type: ").append(formType).toString());
         setType = 0;
      }

      // Counts how many users share the current item; the count decides below whether the item may
      // be removed or must be copied before edits.
      if(null != this.proxyInstance && 0 != this.proxyType) {
         name = this.proxyInstance.getLabel(0);
         index = CallHomeAgent.countAllProxyUsers(name);
      }

      // switching among tunnel/SOCKS types keeps the instance; any other change drops it
      typeChange: {
         // Within tunnel and SOCKS, newType = 1 marks field 4 for rewrite. When the item is
         // dropped, it is also removed from the store only if fewer than two users hold it.
         // Leaving None drops nothing.
         if(setType != this.proxyType) {
            switch(this.proxyType) {
            case 1:
            case 2:
            case 3:
               if(1 != setType && 2 != setType && 3 != setType) {
                  break;
               }

               newType = setType != this.proxyType?1:0;
               break typeChange;
            case 4:
               break;
            default:
               break typeChange;
            }

            if(index < 2) {
               SecurityStore.removeItem(name);
               applied = true;
            }

            this.proxyInstance = null;
         }
      }

      boolean done = false;
      // At most two passes run. An edit that finds the item shared (index > 1) continues, and the
      // next pass clears proxyInstance so that a fresh item is created and the edits land on that
      // copy. A pass that applies no change ends the loop.
      for(attemptCount = 0; !done && attemptCount < 2; ++attemptCount) {
         if(attemptCount > 0) {
            this.proxyInstance = null;
         }

         // An item of field type 3 stands for None, so it is replaced just like a missing item.
         if(0 != setType && (null == this.proxyInstance || 3 == this.proxyInstance.getFieldType())) {
            // Item type 5 holds tunnel and SOCKS settings and type 8 a caching proxy, matching the
            // cases in loadFromInstance.
            int type = 5;
            if(4 == setType) {
               type = 8;
            }

            // When exactly one user held the old item, its name is reused; otherwise a new name is
            // built from the thread name and the current time in hex.
            if(1 != index) {
               Date now = new Date();
               name = (new StringBuffer()).append(Thread.currentThread().getName()).append(NetUtil.toHex(now.getTime(), 8)).toString();
            }

            SecurityStore.addType(type, name);
            this.proxyInstance = SecurityStore.getItem(name);
            if(4 != setType) {
               this.proxyInstance.setValue(4, TYPE_SHORT_NAMES[setType]);
            }

            // The new item has a single user, so later edits in this pass go straight to it.
            index = 1;
            this.loadFromInstance();
         }

         // There is nothing more to write for None, and the store is not saved on this path.
         if(0 == this.proxyType) {
            return applied;
         }

         if(newType != 0) {
            if(index > 1) {
               continue;
            }

            this.proxyInstance.setValue(4, TYPE_SHORT_NAMES[setType]);
            applied = true;
         }

         String val = http.getParam("cfg_proxyHost");
         if(null != val && !this.host.equals(val)) {
            if(index > 1) {
               continue;
            }

            this.host = val;
            if(4 == this.proxyType) {
               this.proxyInstance.setValue(3, this.host);
            } else {
               this.proxyInstance.setValue(3, this.host);
            }

            applied = true;
         }

         val = http.getParam("cfg_proxyPort");
         int newPort = this.port;
         // A non-numeric port is logged and the current port is kept.
         if(val != null) {
            try {
               newPort = Integer.parseInt(val);
            } catch (NumberFormatException e) {
               LogWriter.addEntry(90503, (new StringBuffer()).append("Port Number Not Numeric: ").append(val).toString());
            }
         }

         if(newPort != this.port) {
            if(index > 1) {
               continue;
            }

            this.port = newPort;
            val = Integer.toString(this.port);
            if(4 == this.proxyType) {
               this.proxyInstance.setValue(5, val);
            } else {
               this.proxyInstance.setValue(5, val);
            }

            applied = true;
         }

         val = http.getParam("cfg_proxyUser");
         if(val != null && !this.username.equals(val)) {
            if(index > 1) {
               continue;
            }

            this.username = val;
            if(4 == this.proxyType) {
               this.proxyInstance.setValue(1, this.username);
            } else {
               this.proxyInstance.setValue(1, this.username);
            }

            applied = true;
         }

         val = http.getParam("cfg_proxyPass1");
         // The mask sent by getFormHtml maps back to the stored password, so an untouched password
         // box changes nothing.
         if(PASSWORD_MASK.equals(val)) {
            val = this.password;
         }

         if(val != null && !this.password.equals(val)) {
            if(index > 1) {
               continue;
            }

            this.password = val;
            if(4 == this.proxyType) {
               this.proxyInstance.setValue(2, this.password);
            } else {
               this.proxyInstance.setValue(2, this.password);
            }

            applied = true;
         }

         if(!applied) {
            done = true;
         }
      }

      SecurityStore.save();
      return applied;
   }

   private void loadFromInstance() {
      // The type starts at None and is set only by a recognised item, so any early exit leaves it
      // None.
      this.proxyType = 0;
      switch(this.proxyInstance.getFieldType()) {
      case 3:
         break;
      case 5:
         String sPort = this.proxyInstance.getLabel(4);

         int port;
         // The short name in field 4 picks the type; for example, "SOCKS5" gives 3.
         for(port = 0; port < TYPE_SHORT_NAMES.length; ++port) {
            if(TYPE_SHORT_NAMES[port].equals(sPort)) {
               this.proxyType = port;
               break;
            }
         }

         this.host = this.proxyInstance.getLabel(3);
         this.username = this.proxyInstance.getLabel(1);
         this.password = this.proxyInstance.getLabel(2);
         this.port = (int)this.proxyInstance.getLongValue(5);
         // A negative stored port falls back to 80 for an HTTP tunnel and to 1080 for SOCKS.
         if(this.port < 0) {
            this.port = this.proxyType == 1?80:1080;
         }
         break;
      case 8:
         // When caching proxies are not allowed, the item is kept but the type stays None.
         if(!this.cachingProxyAllowed) {
            LogWriter.addEntry(90504, "Proxy Type Not Allowed");
            return;
         }

         this.proxyType = 4;
         this.host = this.proxyInstance.getLabel(3);
         this.username = this.proxyInstance.getLabel(1);
         this.password = this.proxyInstance.getLabel(2);
         this.port = (int)this.proxyInstance.getLongValue(5);
         if(this.port < 0) {
            this.port = 80;
         }
         break;
      default:
         LogWriter.addEntry(90505, (new StringBuffer()).append("Proxy type not known: ").append(this.proxyInstance.getFieldType()).toString());
         // An unknown item type is logged and detached, leaving this setting with no item.
         this.proxyInstance = null;
      }

   }
}
