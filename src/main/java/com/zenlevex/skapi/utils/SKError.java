/*
 * Defines numeric error codes for CTAP1 and CTAP2 authenticator replies and for this SDK's own
 * device, FIDO, PIV and OTP failures, and turns any code into an English message. All codes are
 * static final shorts, and GetErrorInfo reads no other state. It widens the short to int and masks
 * a negative input back to an unsigned byte or 16-bit word. It then picks the text through one
 * switch whose labels cover the CTAP codes, card status words and SDK codes. SKException calls it
 * to build its message.
 */
package com.zenlevex.skapi.utils;

/**
 * Holds no instance state; all members are static, so callers use the constants and
 * SKError.GetErrorInfo without an object.
 */
public class SKError {
    /**
     * One-byte CTAP1 codes. GetErrorInfo matches these by literal number rather than by name, so a
     * value changed here keeps its old text, and the new value falls to the default branch.
     */
    static public final short CTAP1_ERR_SUCCESS = 0x00;
    static public final short CTAP1_ERR_INVALID_COMMAND = 0x01;
    static public final short CTAP1_ERR_INVALID_PARAMETER = 0x02;
    static public final short CTAP1_ERR_INVALID_LENGTH = 0x03;
    static public final short CTAP1_ERR_INVALID_SEQ = 0x04;
    static public final short CTAP1_ERR_TIMEOUT = 0x05;
    static public final short CTAP1_ERR_CHANNEL_BUSY = 0x06;
    static public final short CTAP1_ERR_LOCK_REQUIRED = 0x0A;
    static public final short CTAP1_ERR_INVALID_CHANNEL = 0x0B;
    /**
     * 0x7F is the largest value a signed byte holds, so this code never arrives negative and needs
     * no masking.
     */
    static public final short CTAP1_ERR_OTHER = 0x7F;
    //-------------------CTAP2 Errors-----------------------
    static public final short CTAP2_ERR_CBOR_PARSING = 0x10;
    static public final short CTAP2_ERR_CBOR_UNEXPECTED_TYPE= 0x11;
    static public final short CTAP2_ERR_INVALID_CBOR = 0x12;
    static public final short CTAP2_ERR_INVALID_CBOR_TYPE = 0x13;
    static public final short CTAP2_ERR_MISSING_PARAMETER = 0x14;

    /**
     * 0x15 to 0x19 and 0x21 to 0x3B leave gaps, such as 0x1A to 0x20; GetErrorInfo has no case for
     * a gap value and reports it as "Unknown Error."
     */
    static public final short CTAP2_ERR_LIMIT_EXCEEDED = 0x15;
    static public final short CTAP2_ERR_UNSUPPORTED_EXTENSION = 0x16;
    static public final short CTAP2_ERR_TOO_MANY_ELEMENTS = 0x17;
    static public final short CTAP2_ERR_EXTENSION_NOT_SUPPORTED = 0x18;
    static public final short CTAP2_ERR_CREDENTIAL_EXCLUDED = 0x19;

    static public final short CTAP2_ERR_PROCESSING = 0x21;
    static public final short CTAP2_ERR_INVALID_CREDENTIAL = 0x22;
    static public final short CTAP2_ERR_USER_ACTION_PENDING = 0x23;
    static public final short CTAP2_ERR_OPERATION_PENDING = 0x24;
    static public final short CTAP2_ERR_NO_OPERATIONS = 0x25;
    static public final short CTAP2_ERR_UNSUPPORTED_ALGORITHM = 0x26;
    static public final short CTAP2_ERR_OPERATION_DENIED = 0x27;
    static public final short CTAP2_ERR_KEY_STORE_FULL = 0x28;
    static public final short CTAP2_ERR_NOT_BUSY = 0x29;
    static public final short CTAP2_ERR_NO_OPERATION_PENDING = 0x2A;
    static public final short CTAP2_ERR_UNSUPPORTED_OPTION = 0x2B;
    static public final short CTAP2_ERR_INVALID_OPTION = 0x2C;
    static public final short CTAP2_ERR_KEEPALIVE_CANCEL = 0x2D;
    static public final short CTAP2_ERR_NO_CREDENTIALS = 0x2E;
    static public final short CTAP2_ERR_USER_ACTION_TIMEOUT = 0x2F;
    static public final short CTAP2_ERR_NOT_ALLOWED = 0x30;
    /**
     * The PIN codes 0x31 to 0x38 are one-byte CTAP2 values, separate from the card status words
     * 0x63C0 to 0x63C5 and 0x6983 that GetErrorInfo also describes as PIN failures.
     */
    static public final short CTAP2_ERR_PIN_INVALID = 0x31;
    static public final short CTAP2_ERR_PIN_BLOCKED = 0x32;
    static public final short CTAP2_ERR_PIN_AUTH_INVALID = 0x33;
    static public final short CTAP2_ERR_PIN_AUTH_BLOCKED = 0x34;
    static public final short CTAP2_ERR_PIN_NOT_SET = 0x35;
    static public final short CTAP2_ERR_PIN_REQUIRED = 0x36;
    static public final short CTAP2_ERR_PIN_POLICY_VIOLATION = 0x37;
    static public final short CTAP2_ERR_PIN_TOKEN_EXPIRED = 0x38;
    static public final short CTAP2_ERR_REQUEST_TOO_LARGE = 0x39;
    static public final short CTAP2_ERR_ACTION_TIMEOUT = 0x3A;
    static public final short CTAP2_ERR_UP_REQUIRED = 0x3B;

    /**
     * These are range bounds, not single errors: GetErrorInfo names each exact bound and sends
     * values strictly inside a FIRST and LAST pair to its default branch. All of them exceed 0x7F,
     * so a byte read through Java's signed byte type arrives negative, for example 0xF5 as -11,
     * and is masked back to 0xF5 before matching.
     */
    static public final short CTAP2_ERR_SPEC_LAST = 0xDF;
    static public final short CTAP2_ERR_EXTENSION_FIRST = 0xE0;
    static public final short CTAP2_ERR_EXTENSION_LAST = 0xEF;
    static public final short CTAP2_ERR_VENDOR_FIRST = 0xF0;
    /**
     * A byte 0xFF reads as -1 and masks back to 0xFF, which lands on its own case.
     */
    static public final short CTAP2_ERR_VENDOR_LAST = 0xFF;

    // Sk API business errors-----------------------------
    public static final short ERR_FIDO_PIN_LENGTH			  = 0x1101;
	/**
	 * SDK codes occupy 0x1001 to 0x3007, above the one-byte CTAP range and below 0x8000, so they
	 * stay positive as shorts and reach the switch unmasked. Each must differ from every label in
	 * GetErrorInfo's switch, including the literal card status words, because duplicate case
	 * labels do not compile.
	 */
	public static final short ERR_FIDO_CBOR_ERROR             = 0x1102;
	public static final short ERR_FIDO_RPID_EMPTY            = 0x1103;
	public static final short          ERR_FIDO_CLIENT_DATA_EMPTY         = 0x1104;
	public static final short          ERR_FIDO_AUTH_CREDENTIAL_DIFF      = 0x1105;
	public static final short          ERR_FIDO_AUTH_SIGN_COUNT           = 0x1106;
	public static final short          ERR_FIDO_AUTH_VERIFY_ERROR         = 0x1107;
	public static final short          ERR_FIDO_AUTH_ERROR	              = 0x1108;
	public static final short          ERR_FIDO_AUTH_NO_USER              = 0x1109;
	public static final short          ERR_FIDO_RESET_TIME_OUT            = 0x110A;

	/**
	 * Codes are grouped by area: 0x10xx general, 0x11xx FIDO, 0x20xx PIV, 0x30xx OTP. A new code
	 * also needs a case in GetErrorInfo, or it falls to the default branch; 0x3008, for instance,
	 * would read "Unknown Error."
	 */
	public static final short          ERR_DEVICE_DISCONNECT          = 0x1001;
	public static final short          ERR_PARAMETER_EMPTY            = 0x1002;
	public static final short          ERR_UNKNOWN                    = 0x1003;

	/**
	 * Each trailing block comment gives a short reason; GetErrorInfo returns its own, sometimes
	 * different, wording for the code.
	 */
	public static final short          ERR_PIV_UNKNOWN                = 0x2001; /*Unknown Error*/
	public static final short          ERR_PIV_NO_PADDING             = 0x2002; /*SecurityProvider doesn't support RSA without padding.*/
	public static final short          ERR_PIV_ALGORITHM              = 0x2003; /*Not supported algorithm.*/
	public static final short          ERR_PIV_CERT                   = 0x2004; /*Hold compressed certificates not support.*/
	public static final short          ERR_PIV_CERT_ENCODE            = 0x2005; /*Can not get certificate encoded bytes.*/
	public static final short          ERR_PIV_RSA_PRIVATE_KEY        = 0x2006; /*Not supported RSA private key .*/
	public static final short          ERR_PIV_RSA_PUBLIC_KEY         = 0x2007; /*Not supported RSA public exponent.*/
	public static final short          ERR_PIV_KEY_TYPE               = 0x2008; /*Not supported key type.*/
	public static final short          ERR_PIV_KEY_LENGTH             = 0x2009; /*Invalid length of ciphertext.*/
	public static final short          ERR_PIV_GENERATE_ECC           = 0x200A; /*ECC KeyPair generation fail.*/
	public static final short          ERR_PIV_GENERATE_RSA           = 0x200B; /*RSA KeyPair generation fail.*/
	public static final short          ERR_PIV_CREATE_CERT            = 0x200C; /*Create Certificate error */
	public static final short          ERR_PIV_PIN_LENGTH             = 0x200D; /*The length of PIN should be [6, 8].*/
	public static final short          ERR_PIV_PUK_LENGTH             = 0x200E; /*The length of PUK should be no longer than 8 bytes.*/
	/**
	 * GetErrorInfo states the expected management key length as 24 for this code.
	 */
	public static final short          ERR_PIV_MEK_LENGTH             = 0x200F; /*MEK invalid length.*/
	public static final short          ERR_PIV_AUTHENTICATION         = 0x2010; /*PIV authentication failed.*/

	public static final short          ERR_OTP_SLOT                  = 0x3001;
	public static final short          ERR_OTP_ALGORITHM             = 0x3002;
	public static final short          ERR_OTP_NAME                  = 0x3003;
	public static final short          ERR_OTP_SEED                  = 0x3004;
	public static final short          ERR_OTP_PERIOD                = 0x3005;
	public static final short          ERR_OTP_CHALLENAGE            = 0x3006;
	/**
	 * Its message spells out the expected pattern: year, month and day, then 24-hour time with
	 * seconds.
	 */
	public static final short          ERR_OTP_TIME_FORMAT           = 0x3007;

	/**
	 * Returns message text for any short, and no input is rejected. Each case and each default
	 * path assigns a string literal before break, so the result is never null. Values with no
	 * matching case or range yield "Unknown Error."
	 */
	public static String GetErrorInfo(short errCode)
	{
	    // Held as int because a masked word such as 0x9000 (36864) exceeds the short maximum of
	    // 32767.
	    int code = errCode;
	    // Inputs from -126 to -1 keep their low byte: a status byte 0xF0 read as -16 becomes 240
	    // and gives the vendor text. Lower inputs keep 16 bits: -28672 becomes 0x9000, which has
	    // no case. Non-negative inputs are used as they are.
	    if (errCode < 0) {
            // Negative values are status bytes or words that were sign-extended
            code = errCode > -127 ? (errCode & 0xFF) : (errCode & 0xFFFF);
        }
	    String errInfo = "Vendor specific error.";
        // Labels mix int literals, for CTAP codes and card status words, with the short constants,
        // for SDK codes; the constants are compile-time values promoted to int, which lets them
        // serve as labels.
        switch (code)
        {
            // CTAP1 error-----------------------------
            case 0x00:
                errInfo = "successful.";
                break;
            case 0x01:
                errInfo = "The command is not a valid CTAP command.";
                break;
            case 0x02:
                errInfo = "The command included an invalid parameter.";
                break;
            case 0x03:
                errInfo = "Invalid message or item length.";
                break;
            case 0x04:
                errInfo = "Invalid message sequencing.";
                break;
            case 0x05:
                errInfo = "Message timed out.";
                break;
            case 0x06:
                errInfo = "Channel busy.";
                break;
            case 0x0A:
                errInfo = "Command requires channel lock.";
                break;
            case 0x0B:
                errInfo = "Command not allowed on this cid.";
                break;
            case 0x7F:
                errInfo = "Other unspecified error.";
                break;
			//-------------------CTAP2 Errors-----------------------
			case 0x10:
                errInfo = "Error while parsing CBOR.";
				break;
            // 0x11 and 0x13 both describe an unexpected CBOR type, and 0x10 and 0x12 both describe
            // a CBOR parse failure, so each pair reads almost alike.
            case 0x11:
                errInfo = "Invalid/unexpected CBOR error.";
                break;
            case 0x12:
                errInfo = "Error when parsing CBOR.";
                break;
            case 0x13:
                errInfo = "Invalid or unexpected CBOR type.";
                break;

			case 0x14:
                errInfo = "Missing non-optional parameter.";
				break;
			
			
			// 0x15 (limit exceeded) and 0x17 (too many elements) fall through to one text, so the
			// text alone cannot tell them apart; the short code still can.
			case 0x15:
			case 0x17:
                errInfo = "Limit for number of items exceeded.";
				break;						
            // 0x16 and 0x18, the two extension constants, share a message the same way.
            case 0x16:
            case 0x18:
                errInfo = "Unsupported extension.";
                break;
            case 0x19:
                errInfo = "Valid credential found in the exclude list.";
                break;
            // 0x21 and 0x24 return near-identical texts about a lengthy operation in progress.
            case 0x21:
                errInfo = "Processing (Lengthy operation is in progress).";
				break;
            case 0x22:
                errInfo = "Credential not valid for the authenticator.";
				break;
            case 0x23:
                errInfo = "Authentication is waiting for user interaction.";
				break;
            case 0x24:
                errInfo = "Processing, lengthy operation is in progress.";
				break;
            case 0x25:
                errInfo = "No request is pending.";
				break;
            case 0x26:
                errInfo = "Authenticator does not support requested algorithm.";
				break;
            case 0x27:
                errInfo = "Not authorized for requested operation.";
				break;
            case 0x28:
                errInfo = "Internal key storage is full.";
				break;
            case 0x29:
                errInfo = "Authenticator cannot cancel as it is not busy.";
				break;
			
            case 0x2A:
                errInfo = "No outstanding operations.";
				break;
            // 0x2B and 0x2C share one text, although 0x2C is the invalid-option code.
            case 0x2B:
            case 0x2C:
                errInfo = "Unsupported option.";
				break;
			
           
            case 0x2D:
                errInfo = "Pending keep alive was cancelled.";
				break;
            case 0x2E:
                errInfo = "No valid credentials provided.";
				break;
            case 0x2F:
                errInfo = "Timeout waiting for user interaction.";
				break;
            case 0x30:
                errInfo = "Continuation command, such as, authenticatorGetNextAssertion not allowed.";
				break;
            case 0x31:
                errInfo = "PIN Invalid.";
				break;
            case 0x32:
                errInfo = "PIN Blocked.";
				break;

            case 0x33:
                errInfo = "PIN authentication,pinAuth, verification failed.";
				break;

            case 0x34:
                errInfo = "PIN authentication,pinAuth, blocked. Requires power recycle to reset.";
				break;

            case 0x35:
                errInfo = "No PIN has been set.";
				break;

            case 0x36:
                errInfo = "PIN is required for the selected operation.";
				break;

            case 0x37:
                errInfo = "PIN policy violation. Currently only enforces minimum length.";
				break;

            case 0x38:
                errInfo = "pinToken expired on authenticator.";
				break;

            case 0x39:
                errInfo = "Authenticator cannot handle this request due to memory constraints.";
				break;

            case 0x3A:
                errInfo = "The current operation has timed out.";
				break;

            case 0x3B:
                errInfo = "User presence is required for the requested operation.";
				break;

			// Only exactly 0xDF matches. Values such as 0x3C or 0x80, between the last named CTAP2
			// code and 0xE0, have no case, and the default branch gives "Unknown Error."
			case 0xDF:
                errInfo = "CTAP 2 spec last error.";
				break;
			
            case 0x00E0:
            case 0x00EF:
                errInfo = "Extension specific error.";
				break;
					
	
            case 0xF0:
            case 0xFF:
                errInfo = "Vendor specific error.";
				break;
			
   
        // NFC error code-------------------
            
            case 0x6982:
                errInfo = "Security status not satisfied.";
				break;
            case 0x6984:
                errInfo = "Touch time out.";
				break;
            case 0x6985:
                errInfo = "Conditions of use not satisfied.";
				break;
            case 0x6A82:
                errInfo = "Application not found.";
				break;
            case 0x6A84:
                errInfo = "Not enough memory space.";
				break;

            case 0x6700:
                errInfo = "Wrong length in Lc.";
				break;
            case 0x6581:
                errInfo = "Memory Failure.";
				break;
            case 0x6A86:
                errInfo = "Incorrect P1 P2.";
				break;
            case 0x6A88:
                errInfo = "Referenced data not found.";
				break;
            case 0x6D00:
                errInfo = "Invalid instruction.";
				break;
            case 0x6E00:
                errInfo = "Invalid class.";
				break;
            case 0x6200:
                errInfo = "Application has been logically deleted.";
				break;
            case 0x6A80:
                errInfo = "Incorrect values in command data.";
				break;
            case 0x6400:
                errInfo = "No specific diagnosis.";
				break;

            // The low nibble of 0x63Cx carries the PIN tries left, as the texts below show.
            // 0x63C0, with zero tries, shares "PIN locked." with 0x6983, and 0x63C6 or above has
            // no case and gives "Unknown Error."
            case 0x63C0:
            case 0x6983:
                errInfo = "PIN locked.";
				break;
            case 0x63C1:
                errInfo = "Invalid PIN, 1 time remaining.";
				break;
            case 0x63C2:
                errInfo = "Invalid PIN, 2 time remaining.";
				break;
            case 0x63C3:
                errInfo = "Invalid PIN, 3 time remaining.";
				break;
            case 0x63C4:
                errInfo = "Invalid PIN, 4 time remaining.";
				break;
            case 0x63C5:
                errInfo = "Invalid PIN, 5 time remaining.";
				break;

            // 0x6310 is matched exactly; other 0x63xx words outside 0x63C0 to 0x63C5, such as
            // 0x6311, give "Unknown Error."
            case 0x6310:
                errInfo = "More data available.";
				break;

        //--------------------------------
        
			// Sk API error code----------------------------------
			case ERR_FIDO_PIN_LENGTH:
                errInfo = "FIDO PIN length should be [4, 63].";
				break;
			case ERR_FIDO_CBOR_ERROR:
                errInfo = "Failed to parse cbor data.";
				break;
			case ERR_FIDO_RPID_EMPTY:
                errInfo = "FIDO rp id can not be empty.";
				break;
			case ERR_FIDO_CLIENT_DATA_EMPTY:
                errInfo = "FIDO client data can not be empty.";
				break;
			case ERR_FIDO_AUTH_CREDENTIAL_DIFF:
                errInfo = "FIDO Credential Id diff.";
				break;
			case ERR_FIDO_AUTH_SIGN_COUNT:
			    errInfo = "FIDO authentication sign count error.";
				break;
			case ERR_FIDO_AUTH_VERIFY_ERROR:
			    errInfo = "FIDO authentication verify error.";
				break;
			case ERR_FIDO_AUTH_ERROR:
			    errInfo = "FIDO authentication error.";
				break;
			case ERR_FIDO_AUTH_NO_USER:
			    errInfo = "FIDO authenticate faild, Could not find the userID.";
				break;
			case ERR_FIDO_RESET_TIME_OUT:
                errInfo = "Reset must be performed within 10 seconds of connecting the device.";
				break;
			case ERR_DEVICE_DISCONNECT:
                errInfo = "Device not connected.";
				break;
			case ERR_PARAMETER_EMPTY:
                errInfo = "Parameter can not be empty.";
				break;
			case ERR_UNKNOWN:
                errInfo = "Unknown error.";
				break;
			case ERR_PIV_UNKNOWN:
                errInfo = "PIV unknown error";
				break;
			case ERR_PIV_NO_PADDING:
                errInfo = "SecurityProvider doesn't support RSA without padding.";
				break;
			case ERR_PIV_ALGORITHM:
                errInfo = "The algorithm is not supported.";
				break;
			case ERR_PIV_CERT:
                errInfo = "Compressed certificates are not supported.";
				break;
			case ERR_PIV_CERT_ENCODE:
                errInfo = "Failed to get encoded version of certificate.";
				break;
			case ERR_PIV_RSA_PRIVATE_KEY:
                errInfo = "Unsupported private key encoding.";
				break;
			case ERR_PIV_RSA_PUBLIC_KEY:
                errInfo = "Unsupported RSA public exponent.";
				break;
			case ERR_PIV_KEY_TYPE:
                errInfo = "Unsupported key type.";
				break;
			case ERR_PIV_KEY_LENGTH:
                errInfo = "Invalid length of ciphertext.";
				break;
			case ERR_PIV_GENERATE_ECC:
                errInfo = "Failed to generate ECC key pair.";
				break;
			case ERR_PIV_GENERATE_RSA:
                errInfo = "Failed to generate RSA key pair.";
				break;
			case ERR_PIV_CREATE_CERT:
                errInfo = "Create Certificate error.";
				break;
			case ERR_PIV_PIN_LENGTH:
                errInfo = "PIV PIN input error, The length should be [6, 8].";
				break;
			case ERR_PIV_PUK_LENGTH:
                errInfo = "PIV PUK input error, The length should be no longer than 8 bytes.";
				break;
			case ERR_PIV_MEK_LENGTH:
                errInfo = "PIV Management Key input error, The length should be 24.";
				break;
			case ERR_PIV_AUTHENTICATION:
                errInfo = "Authentication failed, MEK maybe invalid.";
				break;
			case ERR_OTP_SLOT:
                errInfo = "Slot Error.";
				break;
			case ERR_OTP_ALGORITHM:
                errInfo = "Algorithm Error.";
				break;
			case ERR_OTP_NAME:
                errInfo = "Name Error.";
				break;
			case ERR_OTP_SEED:
                errInfo = "Seed Error.";
				break;
			case ERR_OTP_PERIOD:
                errInfo = "Period Error.";
				break;
			case ERR_OTP_CHALLENAGE:
                errInfo = "Challenage Error.";
				break;
			case ERR_OTP_TIME_FORMAT:
                errInfo = "Time format should be yyyy-MM-dd HH:mm:ss.";
				break;
			//--------------------------------
			default:
                // Reached by every unmatched value, including negative words that mask into 0x8000
                // to 0xFFFF. Inside the CTAP2 extension and vendor ranges the cases above give only
                // the bounds.
                if (code > 0xE0 && code < 0xEF) {
                    errInfo = "Extension specific error.";
                } else if (code > 0xF0 && code < 0xFF) {
                    errInfo = "Vendor specific error.";
                } else {
                    // Reached for values such as 0x40, 0x3008, 0x63C6 or 0x9000, which have no
                    // case and lie outside both ranges.
                    errInfo = "Unknown Error.";
                }
				break;
        }
        return errInfo;
    }
}
