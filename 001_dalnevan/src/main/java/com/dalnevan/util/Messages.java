/*
 * Declares the message codes used by the util package as constants, one distinct
 * MessageCodeFromField instance per code. The static block at the end hands the class to
 * MessageCode.initMessages after every field has been assigned. Code elsewhere passes these
 * constants to MessageInfo when it throws exceptions; for example, the licence checks in
 * LicenceHelper and DateUtils use the MRE_LICENCE_ codes.
 */
package com.dalnevan.util;

/**
 * Message codes of the util package, initialized by MessageCode.initMessages
 * from the com/dalnevan/util/MessageCode resources.
 */
public final class Messages {
    
    // MRE
    public static final MessageCode MRE_LICENCE_INVALID = new MessageCode.MessageCodeFromField();
    
    /**
     * Thrown by checkLicence in LicenceHelper and DateUtils when the current time is past the
     * licence end timestamp.
     */
    public static final MessageCode MRE_LICENCE_EXPIRED = new MessageCode.MessageCodeFromField();

    /**
     * Thrown when field 1 of the licence text differs from the expected version; that field's
     * value is passed along with the code.
     */
    public static final MessageCode MRE_LICENCE_VERSION = new MessageCode.MessageCodeFromField();
    
    /**
     * Thrown when field 2 of the licence text lacks the module name; the module name is passed
     * along with the code.
     */
    public static final MessageCode MRE_LICENCE_MODULE = new MessageCode.MessageCodeFromField();
    
    /**
     * Thrown by getLicenceFileStream when the file is found neither on the classpath nor in the
     * file system.
     */
    public static final MessageCode MRE_LICENCE_NONE = new MessageCode.MessageCodeFromField();

    //MRU
    public static final MessageCode MRU_INITIALIZATION_ERROR = new MessageCode.MessageCodeFromField();

    public static final MessageCode MRU_EXTRA_INITIALIZER_CLASS = new MessageCode.MessageCodeFromField();

    public static final MessageCode MRU_CONV_IMPOSSIBLE_TO_CONVERT = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_IMPOSSIBLE_CAST = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_INVALID_REGEXP = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_ERROR_ON_PROPERTY_COMPILATION = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_PROPERTY_NESTED_STRICT_ACCESS = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_ERROR_ON_PROPERTY_ACCESS = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_ERROR_ON_METHOD_ACCESS = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_ERROR_ON_FIELD_ACCESS = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_IMPOSSIBLE_TO_RESOLVE_PROPERTY = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_IMPOSSIBLE_TO_SET_STRICT = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_CLASS_INITIALIZATION = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_CLASS_INSTANTIATION = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_CLASS_INCOMPATIBLE = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_CLASS_IMPORT_NOT_FOUND = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_PACKAGE_IMPORT_NOT_FOUND = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_SEC_MANAGERS_INSTANTIATION = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_SEC_MANAGER_ALREADY_DECLARED = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_SEC_MANAGER_NOT_FOUND = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_SEC_IMMUTABLE_MANAGER = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode MRU_SEC_STATIC_ACCESS_FORBIDDEN = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode XML_READING_FAILED = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode XML_UNEXPECTED_TEXT_NODE = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode XML_EXPECTED_ATTR = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode XML_UNKNOWN_NODE_NAME = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode XML_UNSUPPORTED_NODE_TYPE = new MessageCode.MessageCodeFromField();
    
    public static final MessageCode XML_UNKNOWN_NODE_PROPERTY = new MessageCode.MessageCodeFromField();
    
    /**
     * Initializes the message codes declared above.
     */
    static {
        // This block must stay after the field declarations: static initializers run in textual
        // order, so only then are all the codes assigned when initMessages receives the class.
        try {
            MessageCode.initMessages(Messages.class, "com/dalnevan/util/MessageCode", "massa.util");
        }
        catch(UtilsException e) {
            // A failure here makes Messages fail to initialize. Any class that first touches it
            // gets ExceptionInInitializerError, and later uses of the class get
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Private constructor.
     */
    private Messages() {
        // Only static codes live here, so no instances are made.
        super();
    }
}
