package hds.hitrack.dfmon;

/**
 * Thrown when a configuration item is missing or its value cannot be used.
 */
class ConfigException extends CodedException {

   /**
    * Message only; any code handling comes from CodedException.
    */
   ConfigException(String msg) {
      super(msg);
   }
}
