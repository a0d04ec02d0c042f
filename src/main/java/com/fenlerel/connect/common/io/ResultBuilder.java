/*
 * Holds small builders that each return a fixed result object, picked by choosing the subclass.
 * Callers can invoke buildResult with Params. The base class ignores the Params and hands off to
 * the no-argument form. Subclasses override that form to return null, a Boolean, a zero Long, a
 * new empty list or a payment bean.
 */
package com.fenlerel.connect.common.io;

import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.connect.common.util.params.Params;

import java.util.ArrayList;

public class ResultBuilder {
    public abstract static class AbstractResultBuilder {

        /**
         * The default ignores m. ApiToken is the only subclass that overrides this form instead of
         * the no-argument one.
         */
        public Object buildResult(Params m){
            return buildResult();
        }

        public Object buildResult(){
            return null;
        }
    }

    public static class Void extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return null;
        }
    }

    public static class BooleanTrue extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return Boolean.TRUE;
        }
    }

    public static class BooleanFalse extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return Boolean.FALSE;
        }
    }

    public static class LongZero extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new Long(0);
        }
    }

    public static class EmptyList extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            // Returns a fresh raw ArrayList on each call, so no two callers share one list.
            return new ArrayList();
        }
    }

    public static class SavePaymentResult extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new Payments.SavePaymentResult(Payments.SavePaymentResult.Status.ok);
        }
    }

    public static class ValidPaymentStatus extends AbstractResultBuilder {
        @Override
        public Object buildResult() {
            return new Payments.ValidPaymentStatus(Payments.ValidPayment.no);
        }
    }

    public static class ApiToken extends AbstractResultBuilder {
        @Override
        public Object buildResult(Params m) {
            return new com.fenlerel.connect.common.beans.ApiToken();
        }
    }

}
