/*
 * Turns numeric result codes from PIN pad operations into exceptions. A caller passes each result
 * to the static set method, which returns quietly for the success codes and otherwise throws a
 * specific exception class chosen by the code's value. Any code without its own case becomes a
 * plain PPCompException carrying the raw value. Every instance keeps an integer code and a
 * description string, and toString joins the class name, the code and the description. PP_SendCmd
 * in this package reads getErrorCode from a caught exception to build its
 * three-character-plus-code error reply.
 */
package br.com.alvonia.ppcomp;

import androidx.annotation.NonNull;

import br.com.alvonia.ppcomp.exceptions.PPCompAlreadyOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSAppNautException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSAppNavException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSCommErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSInvalidatException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSMultipleException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSProblemsException;
import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardAppNautException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardAppNavException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardBlockedException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardErrStructException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardExpiredException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardInvDataException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardInvException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardInvalidatException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardNAuthException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardNotEffectException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardProblemsException;
import br.com.alvonia.ppcomp.exceptions.PPCompCommErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompCommtOutException;
import br.com.alvonia.ppcomp.exceptions.PPCompDataNotFoundException;
import br.com.alvonia.ppcomp.exceptions.PPCompDumbCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrFallbackException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrMandatException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrMaxAidException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrPinException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrPktSecException;
import br.com.alvonia.ppcomp.exceptions.PPCompExecErrorException;
import br.com.alvonia.ppcomp.exceptions.PPCompIntErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvAmountException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvCallException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvModelException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvParamException;
import br.com.alvonia.ppcomp.exceptions.PPCompJNIException;
import br.com.alvonia.ppcomp.exceptions.PPCompLimitExcException;
import br.com.alvonia.ppcomp.exceptions.PPCompMCDataErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompMFErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompMFErrFmtException;
import br.com.alvonia.ppcomp.exceptions.PPCompMFNFoundException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoApplicException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoBalanceException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoFuncException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoSamException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoSecException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotifyException;
import br.com.alvonia.ppcomp.exceptions.PPCompPinBusyException;
import br.com.alvonia.ppcomp.exceptions.PPCompProcessingException;
import br.com.alvonia.ppcomp.exceptions.PPCompRspErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompRspOverflowException;
import br.com.alvonia.ppcomp.exceptions.PPCompSamErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompSamInvException;
import br.com.alvonia.ppcomp.exceptions.PPCompTabErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompTabExpException;
import br.com.alvonia.ppcomp.exceptions.PPCompTimeoutException;
import br.com.alvonia.ppcomp.exceptions.PPCompUnknownStatException;
import br.com.alvonia.ppcomp.exceptions.PPCompVCInvCurrException;

/**
 * A checked exception, so every method that calls set or rethrows it must declare or catch it.
 */
public class PPCompException extends Exception implements IPPCompConstants {

    /**
     * The numeric result this exception stands for. It is set once in the constructor, and in the
     * default branch of set it is exactly the value that was passed in.
     */
    private final int errorCode;
    /**
     * Empty when the public single-argument constructor is used, because that constructor forwards
     * an empty string.
     */
    private final String description;

    /**
     * Available to any caller; toString of such an instance ends in ": " with nothing after it.
     */
    public PPCompException(int errorCode) {
        this(errorCode, "");
    }

    /**
     * Protected, so only subclasses and code in this package can supply a non-empty description
     * together with the code.
     */
    protected PPCompException(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * Ao ser chamado, se valor de retorno for tratado (PPCompException.set(result)) e for de
     * erro o programador não precisa avaliar o retorno futuramente.
     *
     * <p>0 (ZERO) equivale ao estado OK, ele não lança exceções</p>
     *
     * @param result valor de retorno como identificador da erro
     * @throws PPCompException quando o valor de retorno indica erro
     */
    public static void set(int result) throws PPCompException {
        // Codes come in bands: 1–22, then 31–35, 40–45, 50–52, 60–85 except 63, 100–102, and the
        // single values 1000 and 8001. Values in the gaps, such as 23–30, 36–39, 46–49, 53–59, 63,
        // 86–99 and 103–999, fall through to the default branch. For example, set(63) throws a
        // plain PPCompException whose getErrorCode is 63.
        switch (result) {
        case 0:
        // Codes 4 through 8 are handled like 0 and return without throwing, so a caller cannot
        // tell them apart from 0 through this method.
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            return;
        case 1:
            throw new PPCompProcessingException();
        case 2:
            // The only case that passes an argument to the exception's constructor, here an empty
            // string; every other case uses a no-argument constructor.
            throw new PPCompNotifyException("");
        case 3:
            throw new PPCompNoSecException();
        case 9:
            throw new PPCompErrPktSecException();
        case 10:
            throw new PPCompInvCallException();
        case 11:
            throw new PPCompInvParamException();
        case 12:
            throw new PPCompTimeoutException();
        case 13:
            throw new PPCompCancelException();
        case 14:
            throw new PPCompAlreadyOpenException();
        case 15:
            throw new PPCompNotOpenException();
        case 16:
            throw new PPCompExecErrorException();
        case 17:
            throw new PPCompInvModelException();
        case 18:
            throw new PPCompNoFuncException();
        case 19:
            throw new PPCompErrMandatException();
        case 20:
            throw new PPCompTabExpException();
        case 21:
            throw new PPCompTabErrException();
        case 22:
            throw new PPCompNoApplicException();
        case 31:
            throw new PPCompCommErrException();
        case 32:
            throw new PPCompUnknownStatException();
        case 33:
            throw new PPCompRspErrException();
        case 34:
            throw new PPCompCommtOutException();
        case 35:
            throw new PPCompDataNotFoundException();
        case 40:
            throw new PPCompIntErrException();
        case 41:
            throw new PPCompMCDataErrException();
        case 42:
            throw new PPCompErrPinException();
        case 43:
            throw new PPCompNoCardException();
        case 44:
            throw new PPCompPinBusyException();
        case 45:
            throw new PPCompRspOverflowException();
        case 50:
            throw new PPCompSamErrException();
        case 51:
            throw new PPCompNoSamException();
        case 52:
            throw new PPCompSamInvException();
        case 60:
            throw new PPCompDumbCardException();
        case 61:
            throw new PPCompErrCardException();
        case 62:
            throw new PPCompCardInvException();
        case 64:
            throw new PPCompCardNAuthException();
        case 65:
            throw new PPCompCardExpiredException();
        case 66:
            throw new PPCompCardErrStructException();
        case 67:
            throw new PPCompCardInvalidatException();
        case 68:
            throw new PPCompCardProblemsException();
        case 69:
            throw new PPCompCardInvDataException();
        case 70:
            throw new PPCompCardAppNavException();
        case 71:
            throw new PPCompCardAppNautException();
        case 72:
            throw new PPCompNoBalanceException();
        case 73:
            throw new PPCompLimitExcException();
        case 74:
            throw new PPCompCardNotEffectException();
        case 75:
            throw new PPCompVCInvCurrException();
        case 76:
            throw new PPCompErrFallbackException();
        case 77:
            throw new PPCompInvAmountException();
        case 78:
            throw new PPCompErrMaxAidException();
        case 79:
            throw new PPCompCardBlockedException();
        case 80:
            throw new PPCompCTLSSMultipleException();
        case 81:
            throw new PPCompCTLSSCommErrException();
        case 82:
            throw new PPCompCTLSSInvalidatException();
        case 83:
            throw new PPCompCTLSSProblemsException();
        case 84:
            throw new PPCompCTLSSAppNavException();
        case 85:
            throw new PPCompCTLSSAppNautException();
        case 100:
            throw new PPCompMFNFoundException();
        case 101:
            throw new PPCompMFErrFmtException();
        case 102:
            throw new PPCompMFErrException();
        // 1000 and 8001 stand alone, far above the other bands, and each has its own exception
        // class.
        case 1000:
            throw new PPCompErrException();
        case 8001:
            throw new PPCompJNIException();
        // Catches every other int, including negative values and the gaps between the bands, and
        // keeps the raw value so it stays available through getErrorCode.
        default:
            throw new PPCompException(result);
        }
    }

    /**
     * Uses the runtime class's simple name, so a subclass shows its own name. For example, new
     * PPCompException(63) prints "PPCompException(63): ". The text goes through getDescription
     * rather than reading the field directly.
     */
    @NonNull @Override public String toString() {
        return this.getClass().getSimpleName() + "(" + errorCode + "): " + getDescription();
    }

    /**
     * Read by PP_SendCmd, which formats it with "%03d" after the first three characters of the
     * command.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns whatever was given to the constructor, which is an empty string for instances built
     * with the code alone.
     */
    public String getDescription() {
        return description;
    }
}
