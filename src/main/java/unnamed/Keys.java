/*
 * Lists the eight data-field placeholders in order, so index 0 maps to DTF1 and index 7 maps to
 * DTF8.
 */
package unnamed;

/**
 * The request placeholders of the eight data fields, DTF1 to DTF8 in order.
 */
public final class Keys {
   public static final String[] PLACEHOLDERS = { "%_DataField1_%", "%_DataField2_%", "%_DataField3_%",
         "%_DataField4_%", "%_DataField5_%", "%_DataField6_%", "%_DataField7_%", "%_DataField8_%" };

   private Keys() {
   }
}
