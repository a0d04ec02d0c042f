/*
 * Defines the error vocabulary shared by client and server: the server writes a constant's JSON
 * form into the response, and the client reads it back into the same constant. Constants are
 * matched by exact name, so renaming one breaks any peer that still sends the old name. The static
 * helpers turn an arbitrary throwable chain into a short error string, and check whether a string
 * names a known code.
 */
package com.fenlerel.connect.common.io;

public enum ApiErrorCode {

	serverError,
	identityNotFound,
	wipError,
	identityAlreadyExists,
	passwordDoesNotMatch,
	identityNotValidatedYet,
	wrongValidationCode,
	identityAlreadyValidated,
	invalidValidationCode,
	invalidEmail,
	clientError,

	errorParamParsing,
	notAPublicFile,
	applicationNotFound,
	processShareFailed,
	pendingAlreadyExists,
	invalidToken,
	identityServiceNotFound,
	couldNotConvertIdTokenToWipId,
	couldNotRefreshToken,
	couldNotXchangeAccessTokenCode,
	couldNotLoadProfile,
	couldNotLoadEmail,
	tokenNotFound,
	refreshTokenFailed,
	appAccountNotFound,
	refreshTokenNotFound,
	accountNotFound,
	verificationCodeDoesNotMatch,
	validationCodeExpired,
	messageSendingError,
	tokenNotCustom,
	paymentAlreadyExists,
	paymentNotFound,
	invalidXChangeCode,
	invalidAccountSecret,
	lockedOutAfterFailedSignIns,
	pricingPlanNotFound,
	subscriptionKeyNotFound,
	subscriptionKeyAlreadyConsumed,

	faeNotFile,
	faeNotDir,
	faeNoWriteAccess,
	faeCannotModifyShareRoot,
	faeNoReadAccess,
	faeNoOwnerAccess,
	faeEntryNotFound,
	faeUploadCanceled,
	faeRevisionNotFound,
	faeResumableUploadInitFailed,
	faeEntryLocked,
	faeEntryAlreadyExists,
	faeCannotOverrideSelf,
	faeDstIsChildOfSrc,
	faeTypeDoesNotMatch,
	faeNotImplemented,
	faeOutOfStorage,
	faeDirNotEmpty,
	faeGcsError,
	faeDriveNotFound,
	faeThumbAlreadyExists,
	faeAccessAlreadyGranted,
	faeNoAccessGranted,
	faeTooManyShares,
	faeInvalidSearchFilter,

 	cannotRemoveSelfFromSub,
 	accountIsMaster,
 	accountIsNotMaster,
 	invalidInAppItem,
 	invalidNumberOfAccounts,
 	invalidPayment,
 	subscriptionNotFound,
 	subscriptionAccountNotFoud,
 	accountAlreadyPartOfSubscription,
 	accountAlreadyPartOfThisSubscription,
 	accountNotPartOfThisSub,
 	subscriptionAlreadyExists,
 	restrictionsNotValid,
 	tooManyAccountsInSubscription,
 	subValidityExpired,
	subscriptionAddAccountsNotFinished,

	pricingPlanIsDifferent,

	// partner
	ppAccountAlreadyExists,
	ppAccountNotFound,
	ppResellerAlreadyExists,
	ppPartnerNotFound,
	ppResellerNotFound,
	ppAccountNotMaster,
	ppResellerHasReferences,
	ppAccessDenied,
	ppTokenExpired,
	ppKeyPlanOrPeriodRestricted,
	ppInsufficientBalance,
	ppPartnerDisabled,
	ppBatchAlreadyExists,
	ppBatchNotFound,

	faeMoveCrossAccountsUnsupported,

	subKeyTooManyActivations,
	subKeyReservationExpired,
	groupAlreadyExists,
	groupAlreadyAMember,
	groupNotAMember,
	groupFileAlreadyShared,
	groupFileNotShared,
	groupNotFound,
	groupPersonalModificationDisabled,

	groupTooManyGroupsCreated,
	groupTooManyGroupMemberships,
	groupCannotAddNonContact,
	groupAddByNonContactDisabled,
	groupsBlockedAccount,
	groupAdminCantLeave,
	groupNotPersonal,
	groupPersonal,

	phoneWrongCountryCode,
	phoneMissingCodeOrWrongFormat,
	pendingVerification,
	expiredAccountSecret,
	couldNotDeleteNumber,
	couldNotDeleteEmail,

	tooManyResendValidationRequests,
	resetPasswordTokenExpired,
	invalidResetPasswordToken,
	tooManyResetPasswordRequests,
	tooManyResetPasswordAttempts,
	tooManyEmails,
	tooManyPhones;

	
	/**
	 * Compares by identity against each argument. With no arguments the loop never runs, so the
	 * result is false.
	 */
	public final boolean in(ApiErrorCode ...codes) {
		for (ApiErrorCode code : codes) {
			if (this == code) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Walks the cause chain recursively. The first ApiException found supplies its code name.
	 * Otherwise the deepest throwable's message is used, or the nearest message above it when that
	 * one is null. For a RuntimeException("outer") wrapping IOException(null), the IOException
	 * yields null, so "outer" is returned.
	 */
	public static String resolveError(Throwable e) {
		String error;
		if (e instanceof ApiException) {
			ApiErrorCode code = ((ApiException)e).getApiErrorCode();
			error = code.name();
		}else if (e.getCause() == null) {
			error = null;
		}else {
			error = resolveError(e.getCause());
		}
				
		// Also reached on the way back up from recursion, which lets an outer throwable's message
		// stand in when no inner one was usable.
		if (error == null) {
			error = e.getMessage();
		}
		return error;
	}
	
	
	/**
	 * Scans every constant and compares names exactly and case-sensitively, so "InvalidToken" is
	 * not a match. Null returns false before the scan.
	 */
	public static boolean isCode(String code) {
		if (code == null) {
			return false;
		}
		
		for (ApiErrorCode ec : ApiErrorCode.values()) {
			if (ec.name().equals(code)) {
				return true;
			}
		}
		return false;
	}
}
