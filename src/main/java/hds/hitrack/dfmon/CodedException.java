/*
 * Checked exception that carries an integer code beside its message; the constructors without a
 * code use code 0, and the no-argument one also uses placeholder text.
 */
package hds.hitrack.dfmon;

public class CodedException extends Exception {
   private int code;
   private String message;

   public CodedException() {
      this.code = 0;
      this.message = "*not defined*";
   }

   public CodedException(String msg) {
      super(msg);
      this.message = msg;
      this.code = 0;
   }

   public CodedException(int theCode, String msg) {
      super(msg);
      this.code = theCode;
      this.message = msg;
   }

   public int getCode() {
      return this.code;
   }

   public String getErrorText() {
      return this.message;
   }
}
