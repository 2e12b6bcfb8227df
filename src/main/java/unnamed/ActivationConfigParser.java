/*
 * Builds a StoreHolder from an activation configuration XML stream by passing one pull parser
 * through a fixed chain of section readers: root, policy, licence page, token selection,
 * activations, applications, settings, general and backward compatibility. Most readers first jump
 * to the next start tag without checking its name and return once they meet the matching end tag,
 * so the sections must appear in that order. While reading, elements that carry a class attribute
 * record their TextStyle in a static link table, and the styles themselves are defined in the
 * General section. Only after every section is read are the styles copied onto the linked objects,
 * and the General reader binds every collected page to the status store it filled.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the activation configuration XML into a StoreHolder in one forward pass with a pull
 * parser. Each nested element is read by a loop that calls next() until it meets the end tag
 * carrying that element's own name. So every element must be closed, and no child may reuse the
 * name of an enclosing element that is still being read, or the enclosing loop ends early. Unknown
 * elements and attributes are skipped without error.
 */
public class ActivationConfigParser implements CipherAlgorithm
{
   /**
    * Event codes compared with the results of next() and getEventType(). Every loop below tells
    * opening tags from closing tags by these two values alone and lets all other events, such as
    * text, pass through untouched.
    */
   private static final int START_TAG = 2;
   private static final int END_TAG = 3;

   private int majorVersion;
   private int minorVersion;
   private int patchVersion;
   private int buildVersion;

   /**
    * Text layout styles keyed by class name. The table is filled only by the TextLayouts children
    * of the Layout element in the General section and read only by applyTextLayoutInheritance.
    */
   private static Hashtable textLayouts;
   /**
    * Maps each class name to the list of TextStyle objects that linkTextLayout recorded for it.
    * Both tables are static and are replaced at the start of every parse call, so links from an
    * earlier document do not carry over into the next one.
    */
   private static Hashtable textLayoutInheritance;
   
   public int getMajorVersion() {
      return majorVersion;
   }

   public int getMinorVersion() {
      return minorVersion;
   }

   public int getPatchVersion() {
      return patchVersion;
   }

   public int getBuildVersion() {
      return buildVersion;
   }
   
   /**
    * Creates an empty StoreHolder and fills its sections in document order. Each reader leaves the
    * parser just past what it consumed, and the next reader continues from that spot, so the order
    * of calls below must match the order of sections in the file.
    */
   public static StoreHolder parse(InputStream is) throws ActivationException {
      StoreHolder context = new StoreHolder();
      
      // The tables must exist before the first section is read, because the licence reader can
      // already link a class. Layouts are defined much later in the same pass.
      textLayouts = new Hashtable();
      textLayoutInheritance = new Hashtable();
      
      try {
         XmlParser xmlParser = new XmlParser();
         xmlParser.setInput(is, "UTF-8");
         
         // Consumes the root start tag and the element after it. Nothing from these two elements
         // reaches the StoreHolder.
         parseRoot(xmlParser, context);

         // The policy reader moves to the next start tag and reads its policy attribute and its
         // View content into the root-detection page. The licence reader then does the same for
         // the licence page.
         parsePolicy(xmlParser, context.getRootDetection());
         parseSectionInfo(xmlParser, context.getEula());
         
         SelectTokenPage instanceSelection = context.getSelectToken();
         // The token selection page has no reader of its own, so the parser is moved onto its
         // element here. parseViewContent then reads its content, or nothing if the element is
         // self-closing or closes at once.
         nextStartTag(xmlParser);
         parseViewContent(xmlParser, instanceSelection);
         
         // Activations, applications and settings each loop until their own closing tag. For this
         // reason, the next reader always starts after the previous section has ended.
         parseActivations(xmlParser, context.getActivationList());
         parseApplications(xmlParser, context.getApplications());
         parseSettings(xmlParser, context.getSettings());
         // parseGeneral finds its element by name, so extra elements between Settings and General
         // are skipped. It also binds every page produced by the readers above to the status
         // store, which is why it must run after them.
         parseGeneral(xmlParser, context);
         
         // The backward-compatibility section is optional. If the root closes before another start
         // tag appears, the reader returns and leaves the section as created.
         parseBackwardCompatibility(xmlParser, context.getBackwardCompatibility());
         
         // Must run last. Classes are linked from sections before and inside General, while the
         // layouts are defined inside it, so styles can only be copied once both tables are
         // complete.
         applyTextLayoutInheritance();
         
         return context;
      } catch (Exception e) {
         throw new ActivationException("Unable to parse the XML file: " +
               e.getMessage(), e);
      }
   }
   
   /**
    * Moves the parser onto the second start tag of the document and leaves it there. The next
    * reader's nextStartTag continues from that point.
    */
   private static void parseRoot(XmlParser xmlParser, StoreHolder context) throws IOException
   {
      // root element
      nextStartTag(xmlParser);
      
      // element carrying the locale, name and icon attributes, which are read but not used
      nextStartTag(xmlParser);
      
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("locale".equals(attrName)) {
         } else if ("name".equals(attrName)) {
         } else if ("icon".equals(attrName)) {
         }
      }
   }
   
   /**
    * Reads the root-detection page from the next start tag. The policy attribute is stored as
    * given, and the same element's content is read as a view. The cast selects the
    * ActivationSection overload of parseViewContent, so no enabled attribute is read here.
    */
   private static void parsePolicy(XmlParser xmlParser, RootDetectionPage context) throws IOException
   {
      // The element's name is not checked. Whatever start tag comes next is treated as the policy
      // element.
      nextStartTag(xmlParser);
      
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("policy".equals(attrName)) {
            context.setRootAction(attrValue);
         }
      }
      
      parseViewContent(xmlParser, (ActivationSection)context);
   }
   
   /**
    * Reads the licence page from the next start tag. enabled is true only for the exact text
    * "true", fileName is stored as the licence file, and class links the page's buttons style to a
    * text layout by name.
    */
   private static void parseSectionInfo(XmlParser xmlParser, EulaPage context) throws IOException
   {
      nextStartTag(xmlParser);
      
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("enabled".equals(attrName)) {
            context.setEnabled("true".equals(attrValue));
         } else if ("fileName".equals(attrName)) {
            context.setEulaFile(attrValue);
         } else if ("class".equals(attrName)) {
            // Only recorded here. The style is copied after the whole document has been read, so
            // it does not matter that the layout is defined later in the General section.
            linkTextLayout(attrValue, context.getButtons());
         }
      }
      
      parseViewContent(xmlParser, (ActivationSection)context);
   }
   
   /**
    * Reads the activations section. The section element's attributes set a label and three flags
    * on the ActivationRoot. Its View describes the page itself, and its ActivationsList holds
    * entries that are appended to getItems() in document order. Each entry kind has its own nested
    * loop that ends on the entry's closing tag. An entry is appended only after that loop
    * finishes.
    */
   private static void parseActivations(XmlParser xmlParser, ActivationRoot context) throws IOException
   {
      // The element's name is not checked here. Only the closing Activations tag below is matched
      // by name.
      nextStartTag(xmlParser);
      
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         // Each flag is true only for the exact text "true". Any other value, including "TRUE" or
         // "1", stores false.
         if ("staticVector".equals(attrName)) {
            context.setLabel(attrValue);
         } else if ("splitPasswordInput".equals(attrName)) {
            context.setVisible("true".equals(attrValue));
         } else if ("useUserIdentifier".equals(attrName)) {
            context.setSelected("true".equals(attrValue));
         } else if ("replaceInstance".equals(attrName)) {
            context.setEnabled("true".equals(attrValue));
         }
      }
      
      // Runs until the closing Activations tag. A start tag other than View or ActivationsList,
      // together with everything inside it, is passed over event by event.
      while (true) {
         xmlParser.next();
         
         int eventType = xmlParser.getEventType();
         
         if (eventType == START_TAG) {
            String name = xmlParser.getName();
            
            if ("View".equals(name)) {
               parseViewBody(xmlParser, context);
            } else if ("ActivationsList".equals(name)) {
               while (true) {
                  xmlParser.next();

                  eventType = xmlParser.getEventType();
                  
                  if (eventType == START_TAG) {
                     name = xmlParser.getName();
                     
                     // A multi-device entry takes its id as its name. Its optional children fill
                     // parts that the entry already owns and exposes through getters; none of
                     // these parts is created here.
                     if ("MultiDeviceActivation".equals(name)) {
                        MultiDeviceActivation multiDeviceActivation = new MultiDeviceActivation();
                        
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);
                           
                           if ("id".equals(attrName)) {
                              multiDeviceActivation.setName(attrValue);
                           }
                        }
                        
                        // A self-closing entry skips the child loop and is added with only its id
                        // set.
                        if (!xmlParser.isEmptyTag()) {
                           while (true) {
                              xmlParser.next();

                              eventType = xmlParser.getEventType();
                              
                              if (eventType == START_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("MenuItem".equals(name)) {
                                    // parseMenuItem reads attributes only, so the MenuItem's own
                                    // closing tag is left for this loop, which ignores it.
                                    parseMenuItem(xmlParser, multiDeviceActivation.getMenuItem());
                                 } else if ("LicenseActivation".equals(name)) {
                                    // attachTo is called only when the LicenseActivation element
                                    // is present, and before the part is filled. Both password
                                    // flags accept only the exact text "true".
                                    multiDeviceActivation.getLicenseActivation().attachTo(context);

                                    LicenseActivation licenseActivation = multiDeviceActivation.getLicenseActivation();

                                    for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                        String attrName = xmlParser.getAttributeName(i);
                                        String attrValue = xmlParser.getAttributeValue(i);

                                        if ("useActivationPassword".equals(attrName)) {
                                           licenseActivation.setActivationPasswordUsed("true".equals(attrValue));
                                        } else if ("checksumOnActivationPassword".equals(attrName)) {
                                           licenseActivation.setActivationPasswordChecksummed("true".equals(attrValue));
                                        }
                                     }
                                    
                                    // The children choose between online and offline licence
                                    // activation. Each branch sets the online flag, so if both
                                    // appear the later one decides it, while the options written
                                    // by the earlier one stay in place.
                                    if (!xmlParser.isEmptyTag()) {
                                       while (true) {
                                          xmlParser.next();

                                          eventType = xmlParser.getEventType();
                                          
                                          if (eventType == START_TAG) {
                                             name = xmlParser.getName();
                                             
                                             if ("OnlineLicenseActivation".equals(name)) {
                                                // Online options: booleans are true only for "true".
                                                // inputType and imageFormat are converted to small
                                                // codes, so inputType="image" stores 1 and
                                                // imageFormat="qrCode" stores 0.
                                                licenseActivation.setOnline(true);
                                                PinOptions onlineLicenseActivation = licenseActivation.getPinOptions();
                                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                                   String attrName = xmlParser.getAttributeName(i);
                                                   String attrValue = xmlParser.getAttributeValue(i);
                                                   
                                                   if ("useRegistrationIdentifier".equals(attrName)) {
                                                      onlineLicenseActivation.setRegistrationIdentifierUsed("true".equals(attrValue));
                                                   } else if ("useAuthorizationCode".equals(attrName)) {
                                                      onlineLicenseActivation.setAuthorizationCodeUsed("true".equals(attrValue));
                                                   } else if ("checksumOnAuthorizationCode".equals(attrName)) {
                                                      onlineLicenseActivation.setAuthorizationCodeChecksummed("true".equals(attrValue));
                                                   } else if ("inputType".equals(attrName)) {
                                                      onlineLicenseActivation.setInputType(parseInputType(attrValue));
                                                   } else if ("imageFormat".equals(attrName)) {
                                                      onlineLicenseActivation.setCodeType(parseCodeType(attrValue));
                                                   }
                                                }
                                                
                                                // Every URL child writes into the same request. With
                                                // several URL children, the last one's method and
                                                // address remain.
                                                if (!xmlParser.isEmptyTag()) {
                                                   while (true) {
                                                      xmlParser.next();
                                                      
                                                      eventType = xmlParser.getEventType();

                                                      if (eventType == START_TAG) {
                                                         name = xmlParser.getName();
                                                         
                                                         if ("URL".equals(name)) {
                                                            parseUrl(xmlParser, onlineLicenseActivation.getDataSpec());
                                                         }
                                                      }
                                                      
                                                      if (eventType == END_TAG) {
                                                         name = xmlParser.getName();
                                                         
                                                         if ("OnlineLicenseActivation".equals(name)) {
                                                            break;
                                                         }
                                                      }
                                                   }
                                                }
                                             } else if ("OfflineLicenseActivation".equals(name)) {
                                                // Offline licence activation reads only its image
                                                // format. Any inner events are skipped by the
                                                // enclosing loop until the LicenseActivation closing
                                                // tag.
                                                licenseActivation.setOnline(false);
                                                OfflineLicenseOptions offlineLicenseActivation = licenseActivation.getOfflineLicenseOptions();
                                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                                   String attrName = xmlParser.getAttributeName(i);
                                                   String attrValue = xmlParser.getAttributeValue(i);
                                                   
                                                   if ("imageFormat".equals(attrName)) {
                                                      offlineLicenseActivation.setCodeType(parseCodeType(attrValue));
                                                   }
                                                }
                                             } else if ("View".equals(name)) {
                                                // A View inside LicenseActivation is read into the
                                                // licence part's own screen, not into the entry's
                                                // screen.
                                                parseViewBody(xmlParser, licenseActivation);
                                             }
                                          }
                                          
                                          if (eventType == END_TAG) {
                                             name = xmlParser.getName();
                                             
                                             if ("LicenseActivation".equals(name)) {
                                                break;
                                             }
                                          }
                                       }
                                    }
                                 } else if ("InstanceActivation".equals(name)) {
                                    // Instance activation reads no attributes of its own. Its
                                    // online or offline child sets the flag in the same
                                    // last-one-wins way as the licence part.
                                    multiDeviceActivation.getInstanceActivation().attachTo(context);

                                    InstanceActivation instanceActivation = multiDeviceActivation.getInstanceActivation();

                                    if (!xmlParser.isEmptyTag()) {
                                       while (true) {
                                          xmlParser.next();
                                          
                                          eventType = xmlParser.getEventType();

                                          if (eventType == START_TAG) {
                                             name = xmlParser.getName();
                                             
                                             if ("OnlineInstanceActivation".equals(name)) {
                                                instanceActivation.setOnline(true);
                                                // Online instance activation keeps only the request
                                                // filled from its URL children. As above, a later
                                                // URL overwrites the method and address.
                                                DataSpecHolder onlineInstanceActivation = instanceActivation.getDataSpecHolder();
                                                
                                                if (!xmlParser.isEmptyTag()) {
                                                   while (true) {
                                                      xmlParser.next();
                                                      
                                                      eventType = xmlParser.getEventType();

                                                      if (eventType == START_TAG) {
                                                         name = xmlParser.getName();
                                                         
                                                         if ("URL".equals(name)) {
                                                            parseUrl(xmlParser, onlineInstanceActivation.getDataSpec());
                                                         }
                                                      }
                                                      
                                                      if (eventType == END_TAG) {
                                                         name = xmlParser.getName();
                                                         
                                                         if ("OnlineInstanceActivation".equals(name)) {
                                                            break;
                                                         }
                                                      }
                                                   }
                                                }
                                             } else if ("OfflineInstanceActivation".equals(name)) {
                                                instanceActivation.setOnline(false);
                                                ValidationRule offlineInstanceActivation = instanceActivation.getValidationRule();
                                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                                   String attrName = xmlParser.getAttributeName(i);
                                                   String attrValue = xmlParser.getAttributeValue(i);
                                                   
                                                   if ("imageFormat".equals(attrName)) {
                                                      offlineInstanceActivation.setCodeType(parseCodeType(attrValue));
                                                   } else if ("responsePattern".equals(attrName)) {
                                                      // responsePattern both sets the checked mark and
                                                      // stores the pattern. Without the attribute, the
                                                      // mark keeps whatever value it was created with.
                                                      offlineInstanceActivation.markChecked(true);
                                                      offlineInstanceActivation.setPattern(attrValue);
                                                   } else if ("centered".equals(attrName)) {
                                                      offlineInstanceActivation.setCentered("true".equals(attrValue));
                                                   }
                                                }
                                             } else if ("View".equals(name)) {
                                                parseViewBody(xmlParser, instanceActivation);
                                             }
                                          }
                                          
                                          if (eventType == END_TAG) {
                                             name = xmlParser.getName();
                                             
                                             if ("InstanceActivation".equals(name)) {
                                                break;
                                             }
                                          }
                                       }
                                    }
                                 } else if ("ExtraActivationData".equals(name)) {
                                    // The extra data is attached first and then read by
                                    // parseExtraActivationData, which consumes events up to its
                                    // own closing tag.
                                    multiDeviceActivation.getSettings().attachTo(context);
                                    parseExtraActivationData(xmlParser, multiDeviceActivation.getSettings());
                                 } else if ("PostActivation".equals(name)) {
                                    // A PostActivation child marks the entry itself as completed,
                                    // independent of the binding attribute that
                                    // parsePostActivation stores on the response.
                                    multiDeviceActivation.markCompleted(true);
                                    multiDeviceActivation.getResponse().attachTo(context);
                                    parsePostActivation(xmlParser, multiDeviceActivation.getResponse());
                                 }
                              }
                              
                              if (eventType == END_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("MultiDeviceActivation".equals(name)) {
                                    break;
                                 }
                              }
                           }
                        }
                        
                        // Added after its whole subtree has been read, so getItems() keeps the
                        // document order of entries.
                        context.getItems().add(multiDeviceActivation);
                     } else if ("StandardActivation".equals(name)) {
                        // Standard entries have the same shape as multi-device ones. Their
                        // credentials come from a single ActivationData element instead of
                        // separate licence and instance parts.
                        StandardActivationMode standardActivation = new StandardActivationMode();
                        
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);
                           
                           if ("id".equals(attrName)) {
                              standardActivation.setName(attrValue);
                           }
                        }
                        
                        if (!xmlParser.isEmptyTag()) {
                           while (true) {
                              xmlParser.next();
                              
                              eventType = xmlParser.getEventType();

                              if (eventType == START_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("MenuItem".equals(name)) {
                                    parseMenuItem(xmlParser, standardActivation.getMenuItem());
                                 } else if ("ActivationData".equals(name)) {
                                    // ActivationData is attached to the root, then its two
                                    // password attributes are read exactly like those of
                                    // LicenseActivation.
                                    standardActivation.getData().attachTo(context);

                                    StandardActivation activationData = standardActivation.getData();

                                    for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                        String attrName = xmlParser.getAttributeName(i);
                                        String attrValue = xmlParser.getAttributeValue(i);

                                        if ("useActivationPassword".equals(attrName)) {
                                           activationData.setActivationPasswordUsed("true".equals(attrValue));
                                        } else if ("checksumOnActivationPassword".equals(attrName)) {
                                           activationData.setActivationPasswordChecksummed("true".equals(attrValue));
                                        }
                                     }
                                    
                                    // As with the licence part, an online child and an offline
                                    // child each set the online flag. The later one wins.
                                    if (!xmlParser.isEmptyTag()) {
                                       while (true) {
                                          xmlParser.next();
                                          
                                          eventType = xmlParser.getEventType();
                                          
                                          if (eventType == START_TAG) {
                                             name = xmlParser.getName();
                                             
                                             // The advanced attribute goes to setBiometric. The
                                             // remaining attributes mirror the online licence
                                             // options, with the same "true"-only booleans and the
                                             // same input and image codes.
                                             if ("OnlineActivationData".equals(name)) {
                                                activationData.setOnline(true);
                                                SecurityOptions onlineActivationData = activationData.getMessages();
                                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                                   String attrName = xmlParser.getAttributeName(i);
                                                   String attrValue = xmlParser.getAttributeValue(i);
                                                   
                                                   if ("advanced".equals(attrName)) {
                                                      onlineActivationData.setBiometric("true".equals(attrValue));
                                                   } else if ("useRegistrationIdentifier".equals(attrName)) {
                                                      onlineActivationData.setRegistrationIdentifierUsed("true".equals(attrValue));
                                                   } else if ("useAuthorizationCode".equals(attrName)) {
                                                      onlineActivationData.setAuthorizationCodeUsed("true".equals(attrValue));
                                                   } else if ("checksumOnAuthorizationCode".equals(attrName)) {
                                                      onlineActivationData.setAuthorizationCodeChecksummed("true".equals(attrValue));
                                                   } else if ("inputType".equals(attrName)) {
                                                      onlineActivationData.setInputType(parseInputType(attrValue));
                                                   } else if ("imageFormat".equals(attrName)) {
                                                      onlineActivationData.setCodeType(parseCodeType(attrValue));
                                                   }
                                                }
                                                
                                                if (!xmlParser.isEmptyTag()) {
                                                   while (true) {
                                                      xmlParser.next();
                                                      
                                                      eventType = xmlParser.getEventType();

                                                      if (eventType == START_TAG) {
                                                         name = xmlParser.getName();
                                                         
                                                         if ("URL".equals(name)) {
                                                            parseUrl(xmlParser, onlineActivationData.getDataSpec());
                                                         }
                                                      }
                                                      
                                                      if (eventType == END_TAG) {
                                                         name = xmlParser.getName();
                                                         
                                                         if ("OnlineActivationData".equals(name)) {
                                                            break;
                                                         }
                                                      }
                                                   }
                                                }
                                             } else if ("OfflineActivationData".equals(name)) {
                                                // Offline data stores displayImageContent with
                                                // setCompact and useERC with setAnimated. The
                                                // inputType code goes to setCount and the image code
                                                // to setLevel, so imageFormat="other" stores 2.
                                                activationData.setOnline(false);
                                                DisplayOptions offlineActivationData = activationData.getSettings();
                                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                                   String attrName = xmlParser.getAttributeName(i);
                                                   String attrValue = xmlParser.getAttributeValue(i);
                                                   
                                                   if ("displayImageContent".equals(attrName)) {
                                                      offlineActivationData.setCompact("true".equals(attrValue));
                                                   } else if ("useERC".equals(attrName)) {
                                                      offlineActivationData.setAnimated("true".equals(attrValue));
                                                   } else if ("inputType".equals(attrName)) {
                                                      offlineActivationData.setCount(parseInputType(attrValue));
                                                   } else if ("imageFormat".equals(attrName)) {
                                                      offlineActivationData.setLevel(parseCodeType(attrValue));
                                                   }
                                                }
                                             } else if ("View".equals(name)) {
                                                parseViewBody(xmlParser, activationData);
                                             }
                                          }
                                          
                                          if (eventType == END_TAG) {
                                             name = xmlParser.getName();
                                             
                                             if ("ActivationData".equals(name)) {
                                                break;
                                             }
                                          }
                                       }
                                    }
                                 } else if ("ExtraActivationData".equals(name)) {
                                    standardActivation.getSettings().attachTo(context);
                                    parseExtraActivationData(xmlParser, standardActivation.getSettings());
                                 } else if ("PostActivation".equals(name)) {
                                    standardActivation.getResponse().attachTo(context);
                                    standardActivation.markCompleted(true);
                                    parsePostActivation(xmlParser, standardActivation.getResponse());
                                 }
                              }
                              
                              if (eventType == END_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("StandardActivation".equals(name)) {
                                    break;
                                 }
                              }
                           }
                        }
                        
                        // Standard entries join the same item list as multi-device entries, in
                        // document order, and are told apart later only by their type.
                        context.getItems().add(standardActivation);
                     } else if ("OnlineHelp".equals(name)) {
                        // Online help keeps a menu item and a request. No View is read for it in
                        // this loop.
                        HelpPage help = new HelpPage();
                        
                        if (!xmlParser.isEmptyTag()) {
                           while (true) {
                              xmlParser.next();
                              
                              eventType = xmlParser.getEventType();

                              if (eventType == START_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("MenuItem".equals(name)) {
                                    parseMenuItem(xmlParser, help.getMenuItem());
                                 } else if ("URL".equals(name)) {
                                    parseUrl(xmlParser, help.getRequest());
                                 }
                              }
                              
                              if (eventType == END_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("OnlineHelp".equals(name)) {
                                    break;
                                 }
                              }
                           }
                        }
                        
                        context.getItems().add(help);
                     } else if ("TextSeparator".equals(name)) {
                        TextHolder textSeparator = new TextHolder();
                        parseTextSeparator(xmlParser, textSeparator);
                        context.getItems().add(textSeparator);
                     } else if ("OfflineHelp".equals(name)) {
                        // Offline help is a page that has only view content. Nothing is read when
                        // the element is self-closing or closes at once.
                        EmptyPage offlineHelp = new EmptyPage();
                        parseViewContent(xmlParser, offlineHelp);
                        context.getItems().add(offlineHelp);
                     }
                  }
                  
                  if (eventType == END_TAG) {
                     name = xmlParser.getName();
                     
                     if ("ActivationsList".equals(name)) {
                        break;
                     }
                  }
               }
            }
         }
         
         if (eventType == END_TAG) {
            String name = xmlParser.getName();
            
            if ("Activations".equals(name)) {
               break;
            }
         }
      }
   }
   
   /**
    * Reads an ExtraActivationData element whose start tag the caller has just seen. Only View
    * children are used, and the loop ends on the element's own closing tag. A self-closing element
    * is not read at all.
    */
   private static void parseExtraActivationData(XmlParser xmlParser, ExtraActivationData context) throws IOException
   {
      if (!xmlParser.isEmptyTag()) {
         while (true) {
            xmlParser.next();
            
            int eventType = xmlParser.getEventType();
            
            if (eventType == START_TAG) {
               String name = xmlParser.getName();
               
               if ("View".equals(name)) {
                  parseViewBody(xmlParser, context);
               }
            }
            
            if (eventType == END_TAG) {
               String name = xmlParser.getName();
               
               if ("ExtraActivationData".equals(name)) {
                  break;
               }
            }
         }
      }
   }
   
   /**
    * Reads a PostActivation element. Attributes go onto the response first: binding is true only
    * for "true", and cryptoAppIndex must be a decimal integer, so "3" sets step 3. A non-numeric
    * value throws NumberFormatException, which parse reports as an ActivationException. The
    * children then choose online or offline handling.
    */
   private static void parsePostActivation(XmlParser xmlParser, PostActivation context) throws IOException
   {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("binding".equals(attrName)) {
            context.setCompleted("true".equals(attrValue));
         } else if ("cryptoAppIndex".equals(attrName)) {
            context.setStep(Integer.parseInt(attrValue));
         }
      }
      
      if (!xmlParser.isEmptyTag()) {
         while (true) {
            xmlParser.next();
            
            int eventType = xmlParser.getEventType();

            if (eventType == START_TAG) {
               String name = xmlParser.getName();
               
               if ("OnlinePostActivation".equals(name)) {
                  // Marks the online branch. An offline child later in the same element would set
                  // the flag back to false.
                  context.setSubmitted(true);
                  ScanState onlinePostActivation = context.getScanState();
                  for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                     String attrName = xmlParser.getAttributeName(i);
                     String attrValue = xmlParser.getAttributeValue(i);
                     
                     if ("destroyOnFailure".equals(attrName)) {
                        onlinePostActivation.setScanned("true".equals(attrValue));
                     } else if ("displayMessageOnSuccess".equals(attrName)) {
                        onlinePostActivation.setEnabled("true".equals(attrValue));
                     }
                  }
                  
                  // URL children fill the online request. The loop ends only on the
                  // OnlinePostActivation closing tag.
                  if (!xmlParser.isEmptyTag()) {
                     while (true) {
                        xmlParser.next();
                        
                        eventType = xmlParser.getEventType();
   
                        if (eventType == START_TAG) {
                           name = xmlParser.getName();
                           
                           if ("URL".equals(name)) {
                              parseUrl(xmlParser, onlinePostActivation.getDataSpec());
                           }
                        }
                        
                        if (eventType == END_TAG) {
                           name = xmlParser.getName();
                           
                           if ("OnlinePostActivation".equals(name)) {
                              break;
                           }
                        }
                     }
                  }
               } else if ("OfflinePostActivation".equals(name)) {
                  // Offline options: each pattern attribute also sets its shown mark, so a pattern
                  // that is absent leaves its mark as created. centered is stored with setVisible.
                  context.setSubmitted(false);
                  ResultState offlinePostActivation = context.getResultState();
                  for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                     String attrName = xmlParser.getAttributeName(i);
                     String attrValue = xmlParser.getAttributeValue(i);

                     if ("displaySerialNumber".equals(attrName)) {
                        offlinePostActivation.setCopyable("true".equals(attrValue));
                     } else if ("responsePattern".equals(attrName)) {
                        offlinePostActivation.markResponseShown(true);
                        offlinePostActivation.setResponse(attrValue);
                     } else if ("hostCodePattern".equals(attrName)) {
                        offlinePostActivation.markHostCodeShown(true);
                        offlinePostActivation.setHostCode(attrValue);
                     } else if ("centered".equals(attrName)) {
                        offlinePostActivation.setVisible("true".equals(attrValue));
                     }
                  }
               } else if ("View".equals(name)) {
                  parseViewBody(xmlParser, context);
               }
            }
            
            if (eventType == END_TAG) {
               String name = xmlParser.getName();
               
               if ("PostActivation".equals(name)) {
                  break;
               }
            }
         }
      }
   }

   /**
    * Reads the applications section. The section element is found by nextStartTag without checking
    * its name. Its View describes the list page, and its ActionsList holds the actions, which are
    * appended to getApplications() in document order. The signing action and the secure-channel
    * action also record their list position on the section, taken as the list size just before
    * they are added.
    */
   private static void parseApplications( XmlParser xmlParser, ApplicationsSection context) throws IOException
   {
      nextStartTag(xmlParser);
      
      while (true) {
         xmlParser.next();
         
         int eventType = xmlParser.getEventType();
         
         if (eventType == START_TAG) {
            String name = xmlParser.getName();
            
            if ("View".equals(name)) {
               parseViewBody(xmlParser, context);
            } else if ("ActionsList".equals(name)) {
               // launchAtStartup is stored on the section with setName.
               for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                  String attrName = xmlParser.getAttributeName(i);
                  String attrValue = xmlParser.getAttributeValue(i);
                  
                  if ("launchAtStartup".equals(attrName)) {
                     context.setName(attrValue);
                  }
               }
               
               while (true) {
                  xmlParser.next();
                  
                  eventType = xmlParser.getEventType();

                  if (eventType == START_TAG) {
                     name = xmlParser.getName();
                     
                     // A plain action is attached to the section at once, before its attributes
                     // and children are read.
                     if ("Action".equals(name)) {
                        DataFieldsActivation action = new DataFieldsActivation();
                        action.attachTo(context);

                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);

                           if ("id".equals(attrName)) {
                              action.setName(attrValue);
                           } else if ("cryptoAppIndex".equals(attrName)) {
                              // cryptoAppIndex sets the flashed mark and the index together.
                              // Without the attribute the mark stays as created, and a non-numeric
                              // index ends the parse.
                              action.markFlashed(true);
                              action.setIndex(Integer.parseInt(attrValue));
                           } else if ("generateResponseWithScore".equals(attrName)) {
                              action.setValid("true".equals(attrValue));
                           }
                        }
                        
                        // Children are InputData with up to eight numbered data-field elements,
                        // OutputData for the result screen, and View for the action's own screen.
                        if (!xmlParser.isEmptyTag()) {
                           while (true) {
                              xmlParser.next();
                              
                              eventType = xmlParser.getEventType();
                              
                              if (eventType == START_TAG) {
                                 name = xmlParser.getName();
                                 
                                 // InputData's inputType code goes to setAllMinLengths on the
                                 // action. The InputDTFn children read afterwards can then set
                                 // their own field's code.
                                 if ("InputData".equals(name)) {
                                    for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                       String attrName = xmlParser.getAttributeName(i);
                                       String attrValue = xmlParser.getAttributeValue(i);
                                       
                                       if ("inputType".equals(attrName)) {
                                          action.setAllMinLengths(parseInputType(attrValue));
                                       } else if ("displayImageContent".equals(attrName)) {
                                          action.setDirty("true".equals(attrValue));
                                       } else if ("imageFormat".equals(attrName)) {
                                          action.setMode(parseCodeType(attrValue));
                                       }
                                    }
                                    
                                    if (!xmlParser.isEmptyTag()) {
                                       while (true) {
                                          xmlParser.next();
                                          
                                          eventType = xmlParser.getEventType();
                                          
                                          if (eventType == START_TAG) {
                                             name = xmlParser.getName();
                                             
                                             // The digit in InputDTF1 to InputDTF8 is passed on
                                             // and becomes slots 0 to 7. Other names inside
                                             // InputData are ignored.
                                             if ("InputDTF1".equals(name))
                                                parseInputDtf(xmlParser, action, 1);
                                             else if ("InputDTF2".equals(name))
                                                parseInputDtf(xmlParser, action, 2);
                                             else if ("InputDTF3".equals(name))
                                                parseInputDtf(xmlParser, action, 3);
                                             else if ("InputDTF4".equals(name))
                                                parseInputDtf(xmlParser, action, 4);
                                             else if ("InputDTF5".equals(name))
                                                parseInputDtf(xmlParser, action, 5);
                                             else if ("InputDTF6".equals(name))
                                                parseInputDtf(xmlParser, action, 6);
                                             else if ("InputDTF7".equals(name))
                                                parseInputDtf(xmlParser, action, 7);
                                             else if ("InputDTF8".equals(name))
                                                parseInputDtf(xmlParser, action, 8);
                                          }
                                          
                                          if (eventType == END_TAG) {
                                             name = xmlParser.getName();
                                             
                                             if ("InputData".equals(name))
                                                break;
                                          }
                                       }
                                    }
                                 } else if ("OutputData".equals(name)) {
                                    // parseScreen reads the OutputData attributes, and it also
                                    // reads the URL child when the element has content.
                                    parseScreen(xmlParser, action.getOptions());
                                 } else if ("View".equals(name)) {
                                    parseViewBody(xmlParser, action);
                                 }
                              }
                              
                              if (eventType == END_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("Action".equals(name)) {
                                    break;
                                 }
                              }
                           }
                        }
                        
                        // Plain actions are added without recording any index on the section.
                        context.getApplications().add(action);
                     } else if ("TransactionDataSigningAction".equals(name)) {
                        // Signing action: id goes to setTransactionData, the two crypto app
                        // indexes must be decimal integers, and the three flags are true only for
                        // "true".
                        TransactionSigningPage action = new TransactionSigningPage();
                        action.attachTo(context);

                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);

                           if ("id".equals(attrName)) {
                              action.setTransactionData(attrValue);
                           } else if ("authenticationCryptoAppIndex".equals(attrName)) {
                              action.setListIndex(Integer.parseInt(attrValue));
                           } else if ("signatureCryptoAppIndex".equals(attrName)) {
                              action.setListSize(Integer.parseInt(attrValue));
                           } else if ("displayPopup".equals(attrName)) {
                              action.setSigned("true".equals(attrValue));
                           } else if ("generateResponseWithScoreForAuthentication".equals(attrName)) {
                              action.setTdsChecked("true".equals(attrValue));
                           } else if ("generateResponseWithScoreForSignature".equals(attrName)) {
                              action.setCheckOnLaunch("true".equals(attrValue));
                           }
                        }
                        
                        if (!xmlParser.isEmptyTag()) {
                           while (true) {
                              xmlParser.next();
                              
                              eventType = xmlParser.getEventType();
                              
                              if (eventType == START_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("TransactionList".equals(name)) {
                                    // Moves to the first start tag after TransactionList and reads
                                    // it as the request URL, so the URL must be the first child
                                    // element. parseUrl consumes that URL up to its closing tag.
                                    nextStartTag(xmlParser);
                                    parseUrl(xmlParser, action.getRequest());
                                 } else if ("TransactionValidation".equals(name)) {
                                    // Same pattern as the list request, but this URL fills the
                                    // data spec of the result view.
                                    nextStartTag(xmlParser);
                                    parseUrl(xmlParser, action.getResultView().getDataSpec());
                                 } else if ("View".equals(name)) {
                                    parseViewBody(xmlParser, action);
                                 }
                              }
                              
                              if (eventType == END_TAG) {
                                 name = xmlParser.getName();
                                 
                                 if ("TransactionDataSigningAction".equals(name)) {
                                    break;
                                 }
                              }
                           }
                        }
                        
                        // The index is the list size before adding, so it points at this action:
                        // with two items already listed, it is 2. A second signing action would
                        // move the index onto itself.
                        context.setSelectedIndex(context.getApplications().size());
                        context.getApplications().add(action);
                     } else if ("SecureChannelAction".equals(name)) {
                        // Secure-channel action: timeout must be a decimal integer, and
                        // responsePattern sets the locked mark along with the message.
                        SecureTransaction action = new SecureTransaction();
                        action.attachTo(context);

                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);

                           if ("activationId".equals(attrName)) {
                              action.setFooter(attrValue);
                           } else if ("id".equals(attrName)) {
                              action.setHeader(attrValue);
                           } else if ("imageFormat".equals(attrName)) {
                              action.setLayout(parseCodeType(attrValue));
                           } else if ("responsePattern".equals(attrName)) {
                              action.markLocked(true);
                              action.setMessage(attrValue);
                           } else if ("timeout".equals(attrName)) {
                              action.setTimeout(Integer.parseInt(attrValue));
                           } else if ("generateResponseWithScore".equals(attrName)) {
                              action.setConfirmed("true".equals(attrValue));
                           }
                        }
                        
                        // After the attributes, the element's View content is read through
                        // parseViewContent.
                        parseViewContent(xmlParser, action);
                        
                        // Recorded like the signing action, but in previousIndex, again as the
                        // size before adding.
                        context.setPreviousIndex(context.getApplications().size());
                        context.getApplications().add(action);
                     } else if ("Separator".equals(name)) {
                        // A Separator becomes a ColorScheme item in the list. color is read by
                        // parseHexColor, and alpha is hexadecimal, so alpha="80" gives shade 128.
                        ColorScheme scheme = new ColorScheme();

                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);
                           
                           if ("color".equals(attrName)) {
                              parseHexColor(attrValue, scheme.getAccentColor());
                           } else if ("alpha".equals(attrName)) {
                              scheme.getAccentColor().setShade(Integer.parseInt(attrValue, 16));
                           }
                        }
                        
                        context.getApplications().add(scheme);
                     } else if ("TextSeparator".equals(name)) {
                        TextHolder textSeparator = new TextHolder();
                        parseTextSeparator(xmlParser, textSeparator);
                        context.getApplications().add(textSeparator);
                     } else if ("OfflineHelp".equals(name)) {
                        EmptyPage offlineHelp = new EmptyPage();
                        parseViewContent(xmlParser, offlineHelp);
                        context.getApplications().add(offlineHelp);
                     }
                  }
                  
                  if (eventType == END_TAG) {
                     name = xmlParser.getName();
                     
                     if ("ActionsList".equals(name)) {
                        break;
                     }
                  }
               }
            }
         }
         
         if (eventType == END_TAG) {
            String name = xmlParser.getName();
            
            if ("Applications".equals(name)) {
               break;
            }
         }
      }
   }
   
   /**
    * Fills one data field of the action from an InputDTFn element. dtfIndex counts from 1, so
    * InputDTF3 writes getDataFields()[2]. An index beyond the array's length would throw and end
    * the parse.
    */
   private static void parseInputDtf(XmlParser xmlParser, DataFieldsActivation context, int dtfIndex) {
      DataFieldState dataField = context.getDataFields()[dtfIndex - 1];

      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("inputType".equals(attrName)) {
            dataField.setMinLength(parseInputType(attrValue));
            // The checked mark is set only when this field carries its own inputType attribute.
            dataField.markChecked(true);
         } else if ("runtimeData".equals(attrName)) {
            // runtimeData names map to codes: "version" gives 0, "rootingStatus" 1,
            // "serialNumberSuffix" 2, and any other value 3.
            dataField.setMaxLength("version".equals(attrValue) ? 0 :
                  ("rootingStatus".equals(attrValue) ? 1 :
                  ("serialNumberSuffix".equals(attrValue) ? 2 :
                  3)));
         }
      }
   }
   
   /**
    * Reads an OutputData-style element into ActivationOptions. Attributes are applied first. If
    * the element has content, hasContent has already moved the parser onto the first child, and
    * parseUrl reads that child as the request, creating one if the options have none. A
    * self-closing element, or one that closes at once, leaves both the request and the warned mark
    * untouched.
    */
   private static void parseScreen(XmlParser xmlParser, ActivationOptions context) throws IOException {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);

         if ("displayed".equals(attrName)) {
            context.setEnabled("true".equals(attrValue));
         } else if ("timeout".equals(attrName)) {
            context.setTimeout(Integer.parseInt(attrValue));
         } else if ("responsePattern".equals(attrName)) {
            context.markVisible(true);
            context.setTitle(attrValue);
         } else if ("hostCodePattern".equals(attrName)) {
            context.markLocked(true);
            context.setSubtitle(attrValue);
         } else if ("displaySerialNumber".equals(attrName)) {
            context.setCancelable("true".equals(attrValue));
         } else if ("centered".equals(attrName)) {
            context.setExpanded("true".equals(attrValue));
         }
         // Written as a separate if rather than another else branch. Since no attribute name
         // matches two branches, the effect is the same.
         if ("internalValidation".equals(attrName)) {
            context.setClosed("true".equals(attrValue));
         }
      }
      
      // hasContent advances the parser by one event, so it must run only for tags that are not
      // self-closing. The short-circuit && keeps that order.
      if (!xmlParser.isEmptyTag() && hasContent(xmlParser)) {
         context.markWarned(true);
         
         // An existing request is reused, so settings already on it survive unless the URL read
         // here overwrites them.
         if (context.getDataSpec() == null) {
            context.setDataSpec(new HttpRequest());
         }

         parseUrl(xmlParser, context.getDataSpec());
      }
   }
   
   /**
    * Reads the settings section. Each SettingsList child becomes a page appended to getPages().
    * Most kinds also store their position through a dedicated index setter, taken as the list size
    * just before adding, so the first page gets 0. If a kind appears twice, both pages are added
    * and its index ends on the later one. AddInstance, TextSeparator and OfflineHelp pages get no
    * index.
    */
   private static void parseSettings( XmlParser xmlParser, SettingsPage context) throws IOException
   {
      nextStartTag(xmlParser);
      
      while (true) {
         xmlParser.next();
         
         int eventType = xmlParser.getEventType();
         
         if (eventType == START_TAG) {
            String name = xmlParser.getName();
            
            if ("View".equals(name)) {
               parseViewBody(xmlParser, context);
            } else if ("SettingsList".equals(name)) {
               // Runs until the closing SettingsList tag. Unknown children and their contents are
               // skipped.
               while (true) {
                  xmlParser.next();
                  
                  eventType = xmlParser.getEventType();

                  if (eventType == START_TAG) {
                     name = xmlParser.getName();
                     
                     // Simple pages are read by parseViewContent, which reads the View only when
                     // the element has content.
                     if ("ChangePassword".equals(name)) {
                        ChangePasswordPage changePassword = new ChangePasswordPage();
                        parseViewContent(xmlParser, changePassword);
                        context.setChangePasswordIndex(context.getPages().size());
                        context.getPages().add(changePassword);
                     } else if ("Reactivation".equals(name)) {
                        // Read like the other simple pages; the index below then points at this
                        // page in getPages().
                        ReactivationHolder reactivation = new ReactivationHolder();
                        
                        // Without content the reactivation page is still added, with its action
                        // left as created. Its View's MenuItem sets that action.
                        parseViewContent(xmlParser, reactivation);
                        
                        context.setSelectedIndex(context.getPages().size());
                        context.getPages().add(reactivation);
                     } else if ("OnlineSynchronization".equals(name)) {
                        OnlineTimeSyncPage onlineSynchronization = new OnlineTimeSyncPage();
                        
                        // Runs until this element's own closing tag. URL children fill the
                        // request, and View children fill the page's screen.
                        while (true) {
                           xmlParser.next();
                           
                           eventType = xmlParser.getEventType();

                           if (eventType == START_TAG) {
                              name = xmlParser.getName();
                              
                              if ("URL".equals(name)) {
                                 parseUrl(xmlParser, onlineSynchronization.getRequest());
                              } else if ("View".equals(name)) {
                                 parseViewBody(xmlParser, onlineSynchronization);
                              }
                           }
                           
                           if (eventType == END_TAG) {
                              name = xmlParser.getName();
                              
                              if ("OnlineSynchronization".equals(name)) {
                                 break;
                              }
                           }
                        }
                        
                        // Indexes are recorded only after the child loop ends, but the value is
                        // still the position this page takes when it is added.
                        context.setOnlineTimeIndex(context.getPages().size());
                        context.getPages().add(onlineSynchronization);
                     } else if ("OfflineSynchronization".equals(name)) {
                        OfflineTimeSyncPage offlineSynchronization = new OfflineTimeSyncPage();
                        parseViewContent(xmlParser, offlineSynchronization);
                        context.setOfflineTimeIndex(context.getPages().size());
                        context.getPages().add(offlineSynchronization);
                     } else if ("InstanceInfo".equals(name)) {
                        InstanceInfoPage instanceInfo = new InstanceInfoPage();
                        parseViewContent(xmlParser, instanceInfo);
                        context.setInstanceInfoIndex(context.getPages().size());
                        context.getPages().add(instanceInfo);
                     } else if ("ProviderInfo".equals(name)) {
                        ProviderInfoPage providerInfo = new ProviderInfoPage();
                        parseViewContent(xmlParser, providerInfo);
                        context.setProviderInfoIndex(context.getPages().size());
                        context.getPages().add(providerInfo);
                     } else if ("RenameInstance".equals(name)) {
                        RenameInstancePage renameInstance = new RenameInstancePage();
                        parseViewContent(xmlParser, renameInstance);
                        context.setRenameIndex(context.getPages().size());
                        context.getPages().add(renameInstance);
                     } else if ("DeleteInstance".equals(name)) {
                        DeleteInstancePage deleteInstance = new DeleteInstancePage();
                        parseViewContent(xmlParser, deleteInstance);
                        context.setDeleteIndex(context.getPages().size());
                        context.getPages().add(deleteInstance);
                     } else if ("LanguageSelection".equals(name)) {
                        LanguagePage languageSelection = new LanguagePage();
                        parseViewContent(xmlParser, languageSelection);
                        context.setLanguageIndex(context.getPages().size());
                        context.getPages().add(languageSelection);
                     } else if ("RegenerateDerivationCode".equals(name)) {
                        // The derivation page reads its OutputData through parseScreen into its
                        // result view, and its own View through parseViewBody.
                        DerivationPage regenerateDerivationCode = new DerivationPage();
                        
                        while (true) {
                           xmlParser.next();
                           
                           eventType = xmlParser.getEventType();

                           if (eventType == START_TAG) {
                              name = xmlParser.getName();
                              
                              if ("OutputData".equals(name)) {
                                 parseScreen(xmlParser, regenerateDerivationCode.getResultView());
                              } else if ("View".equals(name)) {
                                 parseViewBody(xmlParser, regenerateDerivationCode);
                              }
                           }
                           
                           if (eventType == END_TAG) {
                              name = xmlParser.getName();
                              
                              if ("RegenerateDerivationCode".equals(name)) {
                                 break;
                              }
                           }
                        }
                        
                        context.setDerivationIndex(context.getPages().size());
                        context.getPages().add(regenerateDerivationCode);
                     } else if ("ActivateBiometricSensor".equals(name)) {
                        BiometricPage activateBiometricSensor = new BiometricPage();
                        parseViewContent(xmlParser, activateBiometricSensor);
                        context.setBiometricIndex(context.getPages().size());
                        context.getPages().add(activateBiometricSensor);
                     } else if ("AddInstance".equals(name)) {
                        // AddInstance pages are appended without any index, so they are found only
                        // by walking the list.
                        AddInstancePage addInstance = new AddInstancePage();
                        parseViewContent(xmlParser, addInstance);
                        context.getPages().add(addInstance);
                     } else if ("TextSeparator".equals(name)) {
                        TextHolder textSeparator = new TextHolder();
                        parseTextSeparator(xmlParser, textSeparator);
                        context.getPages().add(textSeparator);
                     } else if ("OfflineHelp".equals(name)) {
                        EmptyPage offlineHelp = new EmptyPage();
                        parseViewContent(xmlParser, offlineHelp);
                        context.getPages().add(offlineHelp);
                     }
                  }
                  
                  if (eventType == END_TAG) {
                     name = xmlParser.getName();
                     
                     if ("SettingsList".equals(name)) {
                        break;
                     }
                  }
               }
            }
         }
         
         if (eventType == END_TAG) {
            String name = xmlParser.getName();
            
            if ("Settings".equals(name)) {
               break;
            }
         }
      }
   }
   
   /**
    * Reads the General section into the status store, then binds the pages created by earlier
    * readers to it. The first loop skips forward to the General start tag by name; it also stops
    * if the closing root tag appears first. The children read are a View, Functional settings,
    * Layout styles and a DPPlus view.
    */
   private static void parseGeneral(XmlParser xmlParser, StoreHolder context) throws IOException {
      ActivationPage status = context.getStatusStore();
      
      while (true) {
         int eventType = xmlParser.next();
         
         if (eventType == START_TAG && xmlParser.getName().equals("General")) {
            break;
         } else if (eventType == END_TAG && "VASCO".equals(xmlParser.getName())) {
            break;
         }
      }
      
      // Runs until the closing General tag. Unknown children and their contents are passed over.
      while (true) {
         xmlParser.next();
         
         int eventType = xmlParser.getEventType();

         if (eventType == START_TAG) {
            String name = xmlParser.getName();
            
            if ("View".equals(name)) {
               parseViewBody(xmlParser, status);
            } else if ("Functional".equals(name)) {
               // Functional attributes go to setters named differently from the attributes, for
               // example closeInBackground to setServerTimeSynced. Each value is true only for the
               // exact text "true".
               for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                  String attrName = xmlParser.getAttributeName(i);
                  String attrValue = xmlParser.getAttributeValue(i);

                  if ("authorizeCopyPaste".equals(attrName)) {
                     status.setEnabled("true".equals(attrValue));
                  } else if ("passwordConfirmation".equals(attrName)) {
                     status.setReachable("true".equals(attrValue));
                  } else if ("passwordAlphanumerical".equals(attrName)) {
                     status.setPasswordAlphanumerical("true".equals(attrValue));
                  } else if ("closeInBackground".equals(attrName)) {
                     status.setServerTimeSynced("true".equals(attrValue));
                  } else if ("restoreDataFieldsOnResume".equals(attrName)) {
                     status.setModified("true".equals(attrValue));
                  } else if ("reactivateOnSVUpdate".equals(attrName)) {
                     status.setReactivateOnSvUpdate("true".equals(attrValue));
                  }
               }
               
               // Runs until the closing Functional tag. GlobalPassword, the whitelist, Geolocation
               // and ScoreGeneration are the only children read.
               while (true) {
                  xmlParser.next();
                  
                  eventType = xmlParser.getEventType();

                  if (eventType == START_TAG) {
                     name = xmlParser.getName();
                     
                     // GlobalPassword enables the geolocation settings object and reads expiration
                     // as whole seconds into it. The element's children are not read.
                     if ("GlobalPassword".equals(name)) {
                        LocationSettings globalPassword = status.getGeolocationSettings();
                        globalPassword.setEnabled(true);
                        
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);

                           if ("expiration".equals(attrName)) {
                              globalPassword.setTimeoutSeconds(Integer.parseInt(attrValue));
                           }
                        }
                     } else if ("App2AppSecureChannelWhiteListURLs".equals(name)) {
                        // Each URL child becomes a new HttpRequest appended to the list in
                        // document order. The list is not cleared first, so entries added earlier
                        // stay.
                        List whitelistUrls = status.getActivationMessages();
                        
                        while (true) {
                           xmlParser.next();
                           
                           eventType = xmlParser.getEventType();

                           if (eventType == START_TAG) {
                              name = xmlParser.getName();
                              
                              if ("URL".equals(name)) {
                                 HttpRequest url = new HttpRequest();
                                 parseUrl(xmlParser, url);
                                 whitelistUrls.add(url);
                              }
                           }
                           
                           if (eventType == END_TAG) {
                              name = xmlParser.getName();
                              
                              if ("App2AppSecureChannelWhiteListURLs".equals(name)) {
                                 break;
                              }
                           }
                        }
                     } else if ("Geolocation".equals(name)) {
                        // Geolocation enables the retry settings and reads timeout and accuracy as
                        // decimal integers. It then collects the zones listed under
                        // AuthorizedZones.
                        RetrySettings geolocation = status.getRetrySettings();
                        geolocation.setEnabled(true);
                        
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);
                           
                           if ("timeout".equals(attrName)) {
                              geolocation.setTimeoutSeconds(Integer.parseInt(attrValue));
                           } else if ("accuracy".equals(attrName)) {
                              geolocation.setAccuracy(Integer.parseInt(attrValue));
                           }
                        }
                        
                        while (true) {
                           xmlParser.next();
                           
                           eventType = xmlParser.getEventType();

                           if (eventType == START_TAG) {
                              name = xmlParser.getName();
                              
                              if ("AuthorizedZones".equals(name)) {
                                 while (true) {
                                    xmlParser.next();
                                    
                                    eventType = xmlParser.getEventType();

                                    if (eventType == START_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("AuthorizedZone".equals(name)) {
                                          // Each zone's four edges are parsed as doubles. A
                                          // missing edge keeps the Bounds default, and an
                                          // unparsable edge ends the parse.
                                          Bounds zone = new Bounds();
                                          
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);
                                             
                                             if ("north".equals(attrName))
                                                zone.setNorth(Double.parseDouble(attrValue));
                                             else if ("west".equals(attrName))
                                                zone.setWest(Double.parseDouble(attrValue));
                                             else if ("south".equals(attrName))
                                                zone.setSouth(Double.parseDouble(attrValue));
                                             else if ("east".equals(attrName))
                                                zone.setEast(Double.parseDouble(attrValue));
                                          }
                                          
                                          geolocation.getAuthorizedZones().add(zone);
                                       }
                                    }
                                    
                                    if (eventType == END_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("AuthorizedZones".equals(name)) {
                                          break;
                                       }
                                    }
                                 }
                              }
                           }
                           
                           if (eventType == END_TAG) {
                              name = xmlParser.getName();
                              
                              if ("Geolocation".equals(name)) {
                                 break;
                              }
                           }
                        }
                     } else if ("ScoreGeneration".equals(name)) {
                        // Each category threshold and each criterion weight goes into its own
                        // setter of the holder returned by getTransform, and version attributes
                        // are stored as strings. Criteria are recognised only inside their own
                        // category element. All numbers are parsed as doubles, so "0.5" and "1"
                        // are both accepted.
                        AffineTransform scoreGeneration = status.getTransform();
                        
                        while (true) {
                           xmlParser.next();
                           
                           eventType = xmlParser.getEventType();

                           if (eventType == START_TAG) {
                              name = xmlParser.getName();
                              
                              // A platform category's threshold goes to setScaleX. Its four
                              // platform criteria each store a weight, and all except
                              // RootingStatus also store a version string.
                              if ("PlatformCategory".equals(name)) {
                                 for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                    String attrName = xmlParser.getAttributeName(i);
                                    String attrValue = xmlParser.getAttributeValue(i);

                                    if ("threshold".equals(attrName)) {
                                       scoreGeneration.setScaleX(Double.parseDouble(attrValue));
                                    }
                                 }
                                 
                                 while (true) {
                                    xmlParser.next();
                                    
                                    eventType = xmlParser.getEventType();

                                    if (eventType == START_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("RootingStatus".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setShearY(Double.parseDouble(attrValue));
                                             }
                                          }
                                       } else if ("MinimumVersionAndroid".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setPerspectiveY(Double.parseDouble(attrValue));
                                             } else if ("version".equals(attrName)) {
                                                scoreGeneration.setRotationX(attrValue);
                                             }
                                          }
                                       } else if ("MinimumVersionIOS".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setOriginX(Double.parseDouble(attrValue));
                                             } else if ("version".equals(attrName)) {
                                                scoreGeneration.setRotationY(attrValue);
                                             }
                                          }
                                       } else if ("MinimumVersionBlackBerryNative".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setOriginY(Double.parseDouble(attrValue));
                                             } else if ("version".equals(attrName)) {
                                                scoreGeneration.setRotationZ(attrValue);
                                             }
                                          }
                                       } else if ("MinimumVersionWindowsPhone".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setOriginZ(Double.parseDouble(attrValue));
                                             } else if ("version".equals(attrName)) {
                                                scoreGeneration.setPivotX(attrValue);
                                             }
                                          }
                                       }
                                    }
                                    
                                    if (eventType == END_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("PlatformCategory".equals(name)) {
                                          break;
                                       }
                                    }
                                 }
                              } else if ("UserCategory".equals(name)) {
                                 // A user category's threshold goes to setShearX.
                                 // PasswordProtected and BiometryProtected each supply one weight.
                                 for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                    String attrName = xmlParser.getAttributeName(i);
                                    String attrValue = xmlParser.getAttributeValue(i);
                                    
                                    if ("threshold".equals(attrName)) {
                                       scoreGeneration.setShearX(Double.parseDouble(attrValue));
                                    }
                                 }
                                 
                                 while (true) {
                                    xmlParser.next();
                                    
                                    eventType = xmlParser.getEventType();

                                    if (eventType == START_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("PasswordProtected".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setScaleY(Double.parseDouble(attrValue));
                                             }
                                          }
                                       } else if ("BiometryProtected".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setTranslateX(Double.parseDouble(attrValue));
                                             }
                                          }
                                       }
                                    }
                                    
                                    if (eventType == END_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("UserCategory".equals(name)) {
                                          break;
                                       }
                                    }
                                 }
                              } else if ("ContextCategory".equals(name)) {
                                 // A context category's threshold goes to setTranslateY.
                                 // GeolocationAuthorizedPosition supplies its only weight.
                                 for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                    String attrName = xmlParser.getAttributeName(i);
                                    String attrValue = xmlParser.getAttributeValue(i);

                                    if ("threshold".equals(attrName)) {
                                       scoreGeneration.setTranslateY(Double.parseDouble(attrValue));
                                    }
                                 }
                                 
                                 while (true) {
                                    xmlParser.next();
                                    
                                    eventType = xmlParser.getEventType();

                                    if (eventType == START_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("GeolocationAuthorizedPosition".equals(name)) {
                                          for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                             String attrName = xmlParser.getAttributeName(i);
                                             String attrValue = xmlParser.getAttributeValue(i);

                                             if ("weight".equals(attrName)) {
                                                scoreGeneration.setPerspectiveX(Double.parseDouble(attrValue));
                                             }
                                          }
                                       }
                                    }
                                    
                                    if (eventType == END_TAG) {
                                       name = xmlParser.getName();
                                       
                                       if ("ContextCategory".equals(name)) {
                                          break;
                                       }
                                    }
                                 }
                              }
                           }
                           
                           if (eventType == END_TAG) {
                              name = xmlParser.getName();
                              
                              if ("ScoreGeneration".equals(name)) {
                                 break;
                              }
                           }
                        }
                     }
                  }
                  
                  if (eventType == END_TAG) {
                     name = xmlParser.getName();
                     
                     if ("Functional".equals(name)) {
                        break;
                     }
                  }
               }
            } else if ("Layout".equals(name)) {
               // Layout reads two background settings from its attributes and then reads text
               // layouts and colours from its children.
               ThemeStyle layout = status.getStyleSettings();
               
               for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                  String attrName = xmlParser.getAttributeName(i);
                  String attrValue = xmlParser.getAttributeValue(i);
                  
                  if ("backgroundResizeMode".equals(attrName)) {
                     layout.setImageScaling(attrValue);
                  } else if ("backgroundColorInLogoResizeMode".equals(attrName)) {
                     // Colours are six hex digits read by parseHexColor, so "FF8000" gives red
                     // 255, green 128 and blue 0.
                     parseHexColor(attrValue, layout.getPrimaryColor());
                  }
               }
               
               while (true) {
                  xmlParser.next();
                  
                  eventType = xmlParser.getEventType();

                  if (eventType == START_TAG) {
                     name = xmlParser.getName();
                     
                     // Every start tag inside TextLayouts defines one style, whatever its element
                     // name.
                     if ("TextLayouts".equals(name)) {
                        while (true) {
                           xmlParser.next();
                           
                           eventType = xmlParser.getEventType();

                           if (eventType == START_TAG) {
                              TextStyle buttonList = new TextStyle();
                              
                              String className = null;
                              
                              for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                 String attrName = xmlParser.getAttributeName(i);
                                 String attrValue = xmlParser.getAttributeValue(i);
                                 
                                 if ("class".equals(attrName))
                                    className = attrValue;
                                 else if ("font".equals(attrName))
                                    buttonList.setFont(attrValue);
                                 else if ("size".equals(attrName))
                                    buttonList.setSize(Integer.parseInt(attrValue));
                                 else if ("bold".equals(attrName))
                                    buttonList.setBold("true".equals(attrValue));
                                 else if ("italic".equals(attrName))
                                    buttonList.setItalic("true".equals(attrValue));
                                 else if ("underline".equals(attrName))
                                    buttonList.setUnderline("true".equals(attrValue));
                                 else if ("align".equals(attrName)) {
                                    // Alignment: "left" stores 4, "right" stores 8, and any other
                                    // value stores 1.
                                    if ("left".equals(attrValue))
                                       buttonList.setAlign(4);
                                    else if ("right".equals(attrValue))
                                       buttonList.setAlign(8);
                                    else
                                       buttonList.setAlign(1);
                                 } else if ("color".equals(attrName)) {
                                    parseHexColor(attrValue, buttonList.getColor());
                                 }
                              }

                              // The class attribute is required, because Hashtable rejects a null
                              // key; a layout without it ends the parse. A second layout with the
                              // same class replaces the first.
                              textLayouts.put(className, buttonList);
                           }
                           
                           if (eventType == END_TAG) {
                              name = xmlParser.getName();
                              
                              if ("TextLayouts".equals(name)) {
                                 break;
                              }
                           }
                        }
                     } else if ("HeaderColors".equals(name)) {
                        // Header colours: titleColor and backgroundColor are six hex digits, and
                        // backgroundAlpha is hexadecimal, so "FF" sets shade 255 on the highlight
                        // colour.
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);
                           
                           if ("titleColor".equals(attrName)) {
                              parseHexColor(attrValue, layout.getSecondaryColor());
                           } else if ("backgroundColor".equals(attrName)) {
                              parseHexColor(attrValue, layout.getHighlightColor());
                           } else if ("backgroundAlpha".equals(attrName)) {
                              layout.getHighlightColor().setShade(Integer.parseInt(attrValue, 16));
                           }
                        }
                     } else if ("SelectedMenuItemBackgroundColor".equals(name)) {
                        // The selected-item colour takes its RGB from color and its shade from the
                        // hexadecimal alpha, read in the same way as a Separator.
                        AccentColor brandColor = layout.getBrandColor();
                        
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                           String attrName = xmlParser.getAttributeName(i);
                           String attrValue = xmlParser.getAttributeValue(i);

                           if ("color".equals(attrName)) {
                              parseHexColor(attrValue, brandColor);
                           } else if ("alpha".equals(attrName)) {
                              brandColor.setShade(Integer.parseInt(attrValue, 16));
                           }
                        }
                     } else if ("MenuItemBorderColor".equals(name)) {
                        // Border and progress bar colours take only their color attribute, through
                        // parseColorElement.
                        parseColorElement(xmlParser, layout.getBorderColor());
                     } else if ("ProgressBar".equals(name)) {
                        parseColorElement(xmlParser, layout.getTextColor());
                     }
                  }
                  
                  if (eventType == END_TAG) {
                     name = xmlParser.getName();
                     
                     if ("Layout".equals(name)) {
                        break;
                     }
                  }
               }
            } else if ("DPPlus".equals(name)) {
               // DPPlus is read directly by parseViewBody, so its own attributes and children fill
               // the enable dialog's view.
               parseViewBody(xmlParser, status.getEnableDialog());
            }
         }
         
         if (eventType == END_TAG) {
            String name = xmlParser.getName();
            
            if ("General".equals(name)) {
               break;
            }
         }
      }
      
      // Binding happens only after the General section is fully read, so every bound object sees
      // the finished status store.
      context.getEula().bind(status);
      context.getSelectToken().bind(status);
      context.getActivationList().bind(status);
      
      int i;
      
      // The index i is reused by all three loops and reset at the start of each one.
      for (i = 0; i < context.getActivationList().getItems().size(); i++) {
         Object box = context.getActivationList().getItems().get(i);
         
         // Entries bind their parts rather than themselves. These checks come before the ActivationSection
         // check, so an entry always takes its own branch. Items that match none of the types stay
         // unbound.
         if (box instanceof StandardActivationMode) {
            ((StandardActivationMode)box).getData().bind(status);
            ((StandardActivationMode)box).getSettings().bind(status);
            ((StandardActivationMode)box).getResponse().bind(status);
         } else if (box instanceof MultiDeviceActivation) {
            ((MultiDeviceActivation)box).getLicenseActivation().bind(status);
            ((MultiDeviceActivation)box).getInstanceActivation().bind(status);
            ((MultiDeviceActivation)box).getSettings().bind(status);
            ((MultiDeviceActivation)box).getResponse().bind(status);
         } else if (box instanceof ActivationSection)
            ((ActivationSection)box).bind(status);
      }
      
      // Unlike the activation list, each application is bound only if it is an ActivationSection
      // instance. Other items in the list are left unbound.
      context.getApplications().bind(status);
      
      for (i = 0; i < context.getApplications().getApplications().size(); i++) {
         Object box = context.getApplications().getApplications().get(i);
         
         if (box instanceof ActivationSection)
            ((ActivationSection)box).bind(status);
      }
      
      context.getSettings().bind(status);
      
      for (i = 0; i < context.getSettings().getPages().size(); i++) {
         Object box = context.getSettings().getPages().get(i);
         
         if (box instanceof ActivationSection)
            ((ActivationSection)box).bind(status);
      }
      
      // The DPPlus dialog is bound last.
      context.getStatusStore().getEnableDialog().bind(status);
   }
   
   /**
    * Reads only the color attribute; the element's other attributes are ignored.
    */
   private static void parseColorElement(XmlParser xmlParser, RgbColor borderColor) {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);

         if ("color".equals(attrName)) {
            parseHexColor(attrValue, borderColor);
         }
      }
   }
   
   /**
    * Reads the optional backward-compatibility section. A null from nextStartTag means the root
    * closed with no further element, and the section is left as created.
    */
   private static void parseBackwardCompatibility(XmlParser xmlParser, BackwardCompatibilitySection context) throws IOException {
      String first = nextStartTag(xmlParser);
      
      if (first != null) {
         while (true) {
            xmlParser.next();
            
            int eventType = xmlParser.getEventType();
            
            // Challenge sets the default field's length range. The other children fill response
            // keys and two version flags.
            if (eventType == START_TAG) {
               String name = xmlParser.getName();
               
               if ("Challenge".equals(name)) {
                  parseDataField(xmlParser, context.getDefaultField());
               } else if ("DataFields".equals(name)) {
                  // Data field children replace entries by position with List.set, so the list
                  // must already be at least as long as the number of children. The third child
                  // writes slot 2, and a child beyond the end throws and ends the parse.
                  int index = 0;
                  
                  while (true) {
                     xmlParser.next();
                     
                     eventType = xmlParser.getEventType();
                     
                     if (eventType == START_TAG) {
                        LengthRange customField = new LengthRange();
                        parseDataField(xmlParser, customField);
                        context.getFields().set(index++, customField);
                     }
                     
                     if (eventType == END_TAG) {
                        name = xmlParser.getName();
                        
                        if ("DataFields".equals(name)) {
                           break;
                        }
                     }
                  }
               } else if ("ActivationResponse".equals(name)) {
                  // The four attribute values are stored as given through the matching key
                  // setters. Attributes that are absent leave their key as created.
                  ResponseKeys response = context.getResponseKeys();
                  
                  for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                     String attrName = xmlParser.getAttributeName(i);
                     String attrValue = xmlParser.getAttributeValue(i);

                     if ("serverTime".equals(attrName)) {
                        response.setServerTimeKey(attrValue);
                     } else if ("xfad".equals(attrName)) {
                        response.setXfadKey(attrValue);
                     } else if ("retCode".equals(attrName)) {
                        response.setRetCodeKey(attrValue);
                     } else if ("message".equals(attrName)) {
                        response.setMessageKey(attrValue);
                     }
                  }
               } else if ("SynchronizeTimeResponse".equals(name)) {
                  // Only serverTime is read for the time-synchronization response.
                  KeyNames response = context.getKeyNames();
                  
                  for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                     String attrName = xmlParser.getAttributeName(i);
                     String attrValue = xmlParser.getAttributeValue(i);

                     if ("serverTime".equals(attrName)) {
                        response.setServerTimeKey(attrValue);
                     }
                  }
               } else if ("AdvancedActivationV1".equals(name)) {
                  // Each flag is true only for enabled="true". Without the attribute the flag
                  // keeps its value.
                  for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                     String attrName = xmlParser.getAttributeName(i);
                     String attrValue = xmlParser.getAttributeValue(i);

                     if ("enabled".equals(attrName)) {
                        context.setAdvancedActivationV1Enabled("true".equals(attrValue));
                     }
                  }
               } else if ("ChecksumV1".equals(name)) {
                  for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                     String attrName = xmlParser.getAttributeName(i);
                     String attrValue = xmlParser.getAttributeValue(i);

                     if ("enabled".equals(attrName)) {
                        context.setChecksumV1Enabled("true".equals(attrValue));
                     }
                  }
               }
            }
            
            if (eventType == END_TAG) {
               String name = xmlParser.getName();
               
               if ("BackwardCompatibility".equals(name)) {
                  break;
               }
            }
         }
      }
   }
   
   /**
    * Reads minLength and maxLength as decimal integers into a LengthRange. A missing attribute
    * leaves that bound as created, and the two bounds are not compared.
    */
   private static void parseDataField(XmlParser xmlParser, LengthRange context) {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);

         if ("minLength".equals(attrName)) {
            context.setMin(Integer.parseInt(attrValue));
         } else if ("maxLength".equals(attrName)) {
            context.setMax(Integer.parseInt(attrValue));
         }
      }
   }
   
   /**
    * Copies each defined text layout onto every TextStyle linked to its class. The loop runs over
    * defined layouts, so a class that was linked but never defined leaves its styles untouched,
    * and a defined class with no links is skipped.
    */
   private static void applyTextLayoutInheritance() {
      Enumeration keys = textLayouts.keys();

      while (keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         TextStyle textLayout = (TextStyle)textLayouts.get(key);
         List buttonLists = (List)textLayoutInheritance.get(key);
         
         if (buttonLists != null) { // Text layout is used
            for (int i = 0; i < buttonLists.size(); i++) {
               TextStyle buttonList = (TextStyle)buttonLists.get(i);
               buttonList.inheritFrom(textLayout);
            }
         }
      }
   }
   
   /**
    * ListPage overload: reads the enabled flag from the current start tag, then hands over to the
    * ActivationSection overload for the view. Which overload runs depends on the argument's static
    * type at the call site.
    */
   private static void parseViewContent(XmlParser xmlParser, ListPage context) throws IOException
   {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("enabled".equals(attrName)) {
            context.setEnabled("true".equals(attrValue));
         }
      }
      
      parseViewContent(xmlParser, (ActivationSection)context);
   }
   
   /**
    * Reads a view only when the element has content. hasContent moves the parser one event
    * forward, so parseViewBody starts on the element's first child and reads it as the View,
    * including its title and background attributes.
    */
   private static void parseViewContent(XmlParser xmlParser, ActivationSection context) throws IOException
   {
      if (!xmlParser.isEmptyTag() && hasContent(xmlParser))
         parseViewBody(xmlParser, context);
   }
   
   /**
    * Reads the View element the parser is on: attributes first, then children until the closing
    * View tag. Buttons, Dynamics, Errors, Fields and Labels are passed to parseViewGroup with
    * codes 0 to 4, and Texts children become TextValue entries.
    */
   private static void parseViewBody(XmlParser xmlParser, ActivationSection context) throws IOException
   {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("title".equals(attrName)) {
            context.setTitle(attrValue);
         } else if ("background".equals(attrName)) {
            context.setBackground(attrValue);
         } else if ("backgroundLandscape".equals(attrName)) {
            context.setBackgroundLandscape(attrValue);
         }
      }
      
      if (!xmlParser.isEmptyTag()) {
         while (true) {
            xmlParser.next();
            
            int eventType = xmlParser.getEventType();

            if (eventType == START_TAG) {
               String name = xmlParser.getName();
               
               // MenuItem is read even when self-closing, since parseViewItem reads attributes
               // only. Code 5 selects the menu item branch.
               if ("MenuItem".equals(name)) {
                  parseViewItem(xmlParser, context, 5);
               } else if (!xmlParser.isEmptyTag()) {
                  if ("Buttons".equals(name)) {
                     parseViewGroup(xmlParser, context, 0);
                  } else if ("Dynamics".equals(name)) {
                     parseViewGroup(xmlParser, context, 1);
                  } else if ("Errors".equals(name)) {
                     parseViewGroup(xmlParser, context, 2);
                  } else if ("Fields".equals(name)) {
                     parseViewGroup(xmlParser, context, 3);
                  } else if ("Labels".equals(name)) {
                     parseViewGroup(xmlParser, context, 4);
                  } else if ("Texts".equals(name)) {
                     TextValueList texts = context.getTexts();

                     while (true) {
                        xmlParser.next();
                        
                        eventType = xmlParser.getEventType();
                        
                        if (eventType == START_TAG) {
                           // Each start tag inside Texts, whatever its name, adds a TextValue that
                           // starts with empty text and then gets its value and class from
                           // parseText.
                           TextValue text = new TextValue("");
                           parseText(xmlParser, text);
                           
                           texts.add(text);
                        }
                        
                        if (eventType == END_TAG) {
                           name = xmlParser.getName();
                           
                           if ("Texts".equals(name)) {
                              break;
                           }
                        }
                     }
                  }
               }
            }
            
            if (eventType == END_TAG) {
               String name = xmlParser.getName();
               
               if ("View".equals(name)) {
                  break;
               }
            }
         }
      }
   }
   
   /**
    * Reads the items of one group until its closing tag. formElement selects both the tag to stop
    * on and how parseViewItem stores each item. Callers pass only 0 to 4; any other value would
    * leave tagName null.
    */
   private static void parseViewGroup(XmlParser xmlParser, ActivationSection context, int formElement) throws IOException {
      String tagName = null;
      
      switch (formElement) {
      case 0: tagName = "Buttons"; break;
      case 1: tagName = "Dynamics"; break;
      case 2: tagName = "Errors"; break;
      case 3: tagName = "Fields"; break;
      case 4: tagName = "Labels"; break;
      }
      
      // Every start tag inside the group is read as an item, whatever its element name.
      for (;;) {
         xmlParser.next();
         
         int eventType = xmlParser.getEventType();
         
         if (eventType == START_TAG)
            parseViewItem(xmlParser, context, formElement);
         
         if (eventType == END_TAG) {
            String name = xmlParser.getName();
            
            if (tagName.equals(name))
               break;
         }
      }
   }
   
   private static void parseTextSeparator(XmlParser xmlParser, TextHolder context) throws IOException
   {
      // Moves to the first start tag inside the separator element and reads it as the separator's
      // view content.
      nextStartTag(xmlParser);
      
      TextSeparator separator = context.getText();
      
      parseViewContent(xmlParser, separator);
   }
   
   private static void parseText(XmlParser xmlParser, TextValue context) {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("value".equals(attrName)) {
            // The two-character sequence of a backslash and n is replaced with a newline through
            // replacePlaceholder before the text is stored.
            context.setText(ActivationUtils.replacePlaceholder(attrValue, "\\n", "\n"));
         } else if ("class".equals(attrName)) {
            linkTextLayout(attrValue, context.getColor());
         }
      }
   }
   
   /**
    * Reads one item's attributes and stores them by formElement: 0 button, 1 dynamic view, 2
    * error, 3 field, 4 label, 5 the section's menu item. value and name get the same newline
    * replacement as texts, while id, comment and icon are stored as given.
    */
   private static void parseViewItem(XmlParser xmlParser, ActivationSection context, int formElement) {
      String id = null;
      String value = null;
      String name = null;
      String comment = null;
      String icon = null;
      String className = null;
      
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("id".equals(attrName))
            id = attrValue;
         else if ("value".equals(attrName))
            value = ActivationUtils.replacePlaceholder(attrValue, "\\n", "\n");
         else if ("name".equals(attrName))
            name = ActivationUtils.replacePlaceholder(attrValue, "\\n", "\n");
         else if ("comment".equals(attrName))
            comment = attrValue;
         else if ("icon".equals(attrName))
            icon = attrValue;
         else if ("class".equals(attrName))
            className = attrValue;
      }
      
      switch (formElement) {
      case 0: context.addButton(id, value); break;
      case 1: context.addView(id); break;
      case 2: context.addError(id, value); break;
      case 3: context.addField(id, name, comment); break;
      case 4: context.addLabel(id, value); break;
      case 5:
         // A menu item without a value keeps its current value, but its icon is always
         // overwritten, with null when the attribute is absent.
         if (value != null)
            context.getMenuItem().setValue(value);

         context.getMenuItem().setIcon(icon);
         break;
      }
      
      // Class links exist only for dynamics, fields, labels and the menu item; a class on a button
      // or an error is read and dropped. The item is looked up by id after it has been added
      // above.
      if (className != null) {
         switch (formElement) {
         case 1: linkTextLayout(className, context.getDynamic(id).getColor()); break;
         case 3: linkTextLayout(className, context.getField(id).getColor()); break;
         case 4: linkTextLayout(className, context.getLabel(id).getColor()); break;
         case 5: linkTextLayout(className, context.getMenuItem().getColor()); break;
         }
      }
   }
   
   /**
    * Sets value and icon on an ActionItem and links its colour style when a class is given. Unlike
    * parseViewItem, no newline replacement is done, and an absent icon leaves the old one.
    */
   private static void parseMenuItem(XmlParser xmlParser, ActionItem context) {
      String color = null;

      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);

         if ("value".equals(attrName)) {
            context.setValue(attrValue);
         } else if ("icon".equals(attrName)) {
            context.setIcon(attrValue);
         } else if ("class".equals(attrName)) {
            color = attrValue;
         }
      }
      
      if (color != null) {
         linkTextLayout(color, context.getColor());
      }
   }
   
   /**
    * Reads a URL element: its method and value attributes, then, unless it is self-closing, a body
    * built from its children as key=value pairs joined by an ampersand. For children with key a,
    * value 1 and key b, value 2, the body becomes a=1&b=2. Keys and values are appended without
    * encoding.
    */
   private static void parseUrl(XmlParser xmlParser, HttpRequest context) throws IOException
   {
      for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
         String attrName = xmlParser.getAttributeName(i);
         String attrValue = xmlParser.getAttributeValue(i);
         
         if ("method".equals(attrName)) {
            context.setMethod(attrValue);
         } else if ("value".equals(attrName)) {
            context.setUrl(attrValue);
         }
      }
      
      if (!xmlParser.isEmptyTag()) {
         StringBuffer body = new StringBuffer();
         
         while (true) {
            xmlParser.next();
            
            int eventType = xmlParser.getEventType();

            if (eventType == START_TAG) {
               // The separator goes before every pair except the first.
               if (body.length() != 0)
                  body.append('&');
               
               String paramKey = null;
               String paramValue = null;
               
               for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                  String attrName = xmlParser.getAttributeName(i);
                  String attrValue = xmlParser.getAttributeValue(i);
                  
                  if ("key".equals(attrName)) {
                     paramKey = attrValue;
                  } else if ("value".equals(attrName)) {
                     paramValue = attrValue;
                  }
               }
               
               body.append(paramKey);
               body.append('=');
               body.append(paramValue);
            }
            
            if (eventType == END_TAG) {
               String name = xmlParser.getName();
               
               if ("URL".equals(name)) {
                  break;
               }
            }
         }
         
         // The body is replaced even when the element had no children, which gives an empty
         // string. A self-closing URL leaves the previous body.
         context.setBody(body.toString());
      }
   }
   
   // Advances to the next start tag and returns its name, or null once the root element ends.
   private static String nextStartTag(XmlParser xmlParser) throws IOException
   {
      // Skips text, closing tags and any other events, so it can cross element boundaries. Only a
      // start tag, or the root closing tag matched by name, stops it.
      while (true) {
         int eventType = xmlParser.next();
         
         if (eventType == START_TAG) {
            return xmlParser.getName();
         } else if (eventType == END_TAG && "VASCO".equals(xmlParser.getName())) {
            return null;
         }
      }
   }
   
   // Advances one event; false when it closes the element the parser was on.
   private static boolean hasContent(XmlParser xmlParser) throws IOException
   {
      // Name of the element the parser is on. After next(), a matching name means the element
      // closed at once, as in an open tag followed directly by its closing tag.
      String endTag = xmlParser.getName();
      
      xmlParser.next();
      
      // A first child that has the same name as its parent would also give false.
      if (endTag.equals(xmlParser.getName())) {
         return false;
      }
      
      return true;
   }
   
   // Records that the given text layout takes its style from the named text layout class.
   private static void linkTextLayout(String className, TextStyle context) {
      List buttons;
      
      // Creates the list for a class on first use. Repeated links for the same class append to it,
      // and a style linked twice is listed twice.
      if (textLayoutInheritance.containsKey(className))
         buttons = (List)textLayoutInheritance.get(className);
      else {
         buttons = new ArrayList();
         textLayoutInheritance.put(className, buttons);
      }
      
      buttons.add(context);
   }
   
   /**
    * Reads the first six characters as three two-digit hexadecimal channels. Characters after the
    * sixth are ignored, a shorter string throws and ends the parse, and no alpha is read.
    */
   public static void parseHexColor(String color, RgbColor borderColor) {
      borderColor.setRed(Integer.parseInt(color.substring(0, 2), 16));
      borderColor.setGreen(Integer.parseInt(color.substring(2, 4), 16));
      borderColor.setBlue(Integer.parseInt(color.substring(4, 6), 16));
   }
   
   /**
    * "qrCode" gives 0, the second recognised image format name gives 1, and anything else gives 2.
    */
   private static int parseCodeType(String value) {
      if ("qrCode".equals(value))
         return 0;
      
      return "crontoCode".equals(value) ? 1 : 2;
   }
   
   /**
    * "manual" gives 0, "image" gives 1, and any other value gives 2.
    */
   private static int parseInputType(String inputType) {
      if ("image".equals(inputType))
         return 1;
      
      return "manual".equals(inputType) ? 0 : 2;
   }
}
