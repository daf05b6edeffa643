/*
 * Stand-in for the Aladdin JaCarta driver (libjcPKCS11.so) with a JaCarta Laser card, a device:
 * a PKCS#11 library over SoftHSM2 that shows each initialized SoftHSM token as a JaCarta Laser,
 * numbers the slots 0, 1, ... by their place in the slot list, as the Aladdin driver does,
 * and passes everything else on to SoftHSM.
 * Build: gcc -shared -fPIC -I/usr/include/p11-kit-1 -o libjcPKCS11.so jcPKCS11.c -ldl
 */
#include <dlfcn.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define SOFTHSM "/usr/lib/softhsm/libsofthsm2.so"
#define MAX_SLOTS 64

static CK_FUNCTION_LIST_PTR hsm;
static CK_FUNCTION_LIST list;
static CK_SLOT_ID slots[MAX_SLOTS];
static CK_ULONG slotCount;

static CK_RV GetSlotList(CK_BBOOL tokenPresent, CK_SLOT_ID_PTR pSlotList, CK_ULONG_PTR pulCount) {
    CK_SLOT_ID all[MAX_SLOTS];
    CK_ULONG count = MAX_SLOTS;
    CK_TOKEN_INFO info;
    CK_RV rv = hsm->C_GetSlotList(tokenPresent, all, &count);
    if (rv != CKR_OK) {
        return rv;
    }
    /* SoftHSM's spare slot holds no initialized token: no card in it */
    slotCount = 0;
    for (CK_ULONG i = 0; i < count; i++) {
        if (hsm->C_GetTokenInfo(all[i], &info) == CKR_OK && (info.flags & CKF_TOKEN_INITIALIZED)) {
            slots[slotCount++] = all[i];
        }
    }
    if (pSlotList != NULL) {
        if (*pulCount < slotCount) {
            *pulCount = slotCount;
            return CKR_BUFFER_TOO_SMALL;
        }
        for (CK_ULONG i = 0; i < slotCount; i++) {
            pSlotList[i] = i;
        }
    }
    *pulCount = slotCount;
    return CKR_OK;
}

#define REAL(slot) if (slot >= slotCount) return CKR_SLOT_ID_INVALID; slot = slots[slot]

static CK_RV GetSlotInfo(CK_SLOT_ID slot, CK_SLOT_INFO_PTR pInfo) {
    REAL(slot);
    return hsm->C_GetSlotInfo(slot, pInfo);
}

static CK_RV GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR pInfo) {
    REAL(slot);
    CK_RV rv = hsm->C_GetTokenInfo(slot, pInfo);
    if (rv == CKR_OK) {
        memcpy(pInfo->model, "JaCarta Laser   ", sizeof pInfo->model);
    }
    return rv;
}

static CK_RV GetMechanismList(CK_SLOT_ID slot, CK_MECHANISM_TYPE_PTR pList, CK_ULONG_PTR pulCount) {
    REAL(slot);
    return hsm->C_GetMechanismList(slot, pList, pulCount);
}

static CK_RV GetMechanismInfo(CK_SLOT_ID slot, CK_MECHANISM_TYPE type, CK_MECHANISM_INFO_PTR pInfo) {
    REAL(slot);
    return hsm->C_GetMechanismInfo(slot, type, pInfo);
}

static CK_RV InitToken(CK_SLOT_ID slot, CK_UTF8CHAR_PTR pPin, CK_ULONG ulPinLen, CK_UTF8CHAR_PTR pLabel) {
    REAL(slot);
    return hsm->C_InitToken(slot, pPin, ulPinLen, pLabel);
}

static CK_RV OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, CK_VOID_PTR pApplication, CK_NOTIFY notify,
                         CK_SESSION_HANDLE_PTR phSession) {
    REAL(slot);
    return hsm->C_OpenSession(slot, flags, pApplication, notify, phSession);
}

static CK_RV CloseAllSessions(CK_SLOT_ID slot) {
    REAL(slot);
    return hsm->C_CloseAllSessions(slot);
}

static CK_RV GetSessionInfo(CK_SESSION_HANDLE hSession, CK_SESSION_INFO_PTR pInfo) {
    CK_RV rv = hsm->C_GetSessionInfo(hSession, pInfo);
    for (CK_ULONG i = 0; rv == CKR_OK && i < slotCount; i++) {
        if (slots[i] == pInfo->slotID) {
            pInfo->slotID = i;
            break;
        }
    }
    return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR ppFunctionList) {
    if (hsm == NULL) {
        void *softhsm = dlopen(SOFTHSM, RTLD_NOW);
        CK_C_GetFunctionList getFunctionList = softhsm ? (CK_C_GetFunctionList) dlsym(softhsm, "C_GetFunctionList") : NULL;
        if (getFunctionList == NULL || getFunctionList(&hsm) != CKR_OK) {
            return CKR_GENERAL_ERROR;
        }
        list = *hsm;
        list.C_GetFunctionList = C_GetFunctionList;
        list.C_GetSlotList = GetSlotList;
        list.C_GetSlotInfo = GetSlotInfo;
        list.C_GetTokenInfo = GetTokenInfo;
        list.C_GetMechanismList = GetMechanismList;
        list.C_GetMechanismInfo = GetMechanismInfo;
        list.C_InitToken = InitToken;
        list.C_OpenSession = OpenSession;
        list.C_CloseAllSessions = CloseAllSessions;
        list.C_GetSessionInfo = GetSessionInfo;
    }
    *ppFunctionList = &list;
    return CKR_OK;
}
