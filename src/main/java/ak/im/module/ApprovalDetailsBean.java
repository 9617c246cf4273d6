package ak.im.module;

/**
 * The details of one approval.
 */
public class ApprovalDetailsBean {
    /** The approval's workflow and its operation records. */
    public static class WorkflowBean {
        /** One operation recorded on the approval: who did what (and why) when, and who is next. */
        public static class OpRecordBean {
            private String operator;
            private String nextoperator;
            private String operate;
            private String reason;
            /** Milliseconds since the epoch, as decimal text; empty while the step is pending. */
            private String operatetime;
            /** The key of the operator's signature image; empty when the step was not signed. */
            private String signatureImgKey;

            public String getOperator() {
                return operator;
            }

            public void setOperator(String operator) {
                this.operator = operator;
            }

            public String getNextoperator() {
                return nextoperator;
            }

            public void setNextoperator(String nextoperator) {
                this.nextoperator = nextoperator;
            }

            public String getOperate() {
                return operate;
            }

            public void setOperate(String operate) {
                this.operate = operate;
            }

            public String getReason() {
                return reason;
            }

            public void setReason(String reason) {
                this.reason = reason;
            }

            public String getOperatetime() {
                return operatetime;
            }

            public void setOperatetime(String operatetime) {
                this.operatetime = operatetime;
            }

            public String getSignatureImgKey() {
                return signatureImgKey;
            }

            public void setSignatureImgKey(String signatureImgKey) {
                this.signatureImgKey = signatureImgKey;
            }
        }
    }
}
