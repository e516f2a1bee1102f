package com.galsario.remote.utils;

import android.content.Context;

import com.galsario.remote.bean.AccountInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Queries over the saved accounts.
 */
public class ServerQueryHelper {

    public static class Builder {

        /**
         * The accounts ordered by email, then gateway, both ignoring case.
         */
        public List<AccountInfo> sort(List<AccountInfo> accounts) {
            ArrayList<AccountInfo> sorted = new ArrayList<>(accounts);
            Collections.sort(sorted, new Comparator<AccountInfo>() {
                @Override
                public int compare(AccountInfo a, AccountInfo b) {
                    int byEmail = compareText(a.getEmail(), b.getEmail());
                    return byEmail != 0 ? byEmail : compareText(a.getGateway(), b.getGateway());
                }
            });
            return sorted;
        }

        /**
         * Every saved account with the given account's email, of any login type; with sameGateway
         * only those at its gateway. An empty list for a null account.
         */
        public ArrayList<AccountInfo> queryAccounts(Context context, AccountInfo account, boolean sameGateway) {
            ArrayList<AccountInfo> result = new ArrayList<>();
            if (account == null) {
                return result;
            }
            ActivityHelper helper = new ActivityHelper(context);
            for (AccountInfo info : helper.getAccountDao().loadAll()) {
                if (compareText(info.getEmail(), account.getEmail()) == 0
                        && (!sameGateway || compareText(info.getGateway(), account.getGateway()) == 0)) {
                    result.add(info);
                }
            }
            return result;
        }

        private static int compareText(String a, String b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return a.compareToIgnoreCase(b);
        }
    }
}
