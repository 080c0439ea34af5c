package com.jaltano.ui.loan

/**
 * LOAN is borrowing and PAYBACK is repaying, per the labels.
 */
enum class LoanOperation {
    LOAN,  // 借贷
    PAYBACK,  // 还贷
}
