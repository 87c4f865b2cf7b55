/*
 * A CallerException subtype that adds no fields or methods of its own.
 */
package tw.com.caldara.firefly.util.dsutil;

import tw.com.caldara.firefly.credential.CallerException;

public class SessionExpiredException extends CallerException {

}
