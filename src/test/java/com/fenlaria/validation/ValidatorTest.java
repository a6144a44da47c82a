/*
 * Tests that string rules report every broken rule in the order they were added. It also checks
 * that Punishments acts on broken rules, that ErrorCode combines bit flags, and that the integer,
 * string and file rules behave at their bounds.
 */
package com.fenlaria.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlaria.validation.punish.Punishment;
import com.fenlaria.validation.punish.Punishments;
import com.fenlaria.validation.rules.Rule;
import com.fenlaria.validation.rules.RulesFile;
import com.fenlaria.validation.rules.RulesInteger;
import com.fenlaria.validation.rules.RulesString;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidatorTest {

    @org.junit.Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void reportsEveryBrokenRuleAndPunishesIt() {
        Validator<String> validator = new Validator<>();
        Rule<String> blank = RulesString.RULE_NOT_BLANK;
        Rule<String> alnum = RulesString.RULE_ALPHANUMERIC;
        Rule<String> max = RulesString.RULE_MAX(3);
        for (Rule<String> rule : Arrays.asList(RulesString.RULE_NOT_EMPTY, blank, alnum, max)) {
            validator.addRule(rule);
        }
        // "  " is not empty, so RULE_NOT_EMPTY passes. Its length of 2 is within RULE_MAX(3). Only
        // blank and alnum fail, and they are listed in the order they were added.
        assertEquals(Arrays.asList(blank, alnum), validator.validate("  "));
        // "1abc" has length 4, over the bound 3, so max is reported after alnum.
        assertEquals(Arrays.asList(alnum, max), validator.validate("1abc"));
        // An empty list means every rule held.
        assertEquals(Arrays.asList(), validator.validate("a1"));

        final List<String> punished = new ArrayList<>();
        Punishments punishments = new Punishments();
        punishments.add(new Punishment(blank, () -> punished.add("blank")));
        // The second punishment for the same rule is the only one that runs in the assertion
        // below. Adding a punishment for a rule already present leaves just the later one in
        // effect.
        punishments.add(new Punishment(blank, () -> punished.add("blank again")));
        // This breaks blank and alnum. No punishment exists for alnum, so it adds nothing.
        for (Rule<String> broken : validator.validate("  ")) {
            punishments.punish(broken);
        }
        assertEquals("[blank again]", punished.toString());

        ErrorCode code = new ErrorCode();
        code.setError(0x1);
        code.setError(0x4);
        // 0x1 and 0x4 together make 0x5.
        assertTrue(code.hasError(0x5));
        // 0x6 is 0x2 plus 0x4. 0x2 was never set, so this is false even though 0x4 is set.
        assertFalse(code.hasError(0x6));
        code.reset();
        assertFalse(code.hasErrors());
    }

    @Test
    public void numberAndFileRulesHoldTheirBounds() throws Exception {
        // Each bound of 5 is tested at 5 itself, which tells the strict comparisons apart from the
        // inclusive ones.
        assertTrue(RulesInteger.RULE_LESS_THAN(5).onRuleEnforced(4));
        assertFalse(RulesInteger.RULE_LESS_THAN(5).onRuleEnforced(5));
        assertTrue(RulesInteger.RULE_LESS_THAN_OR_EQUAL_TO(5).onRuleEnforced(5));
        assertFalse(RulesInteger.RULE_GREATER_THAN(5).onRuleEnforced(5));
        assertTrue(RulesInteger.RULE_GREATER_THAN_OR_EQUAL_TO(5).onRuleEnforced(5));
        assertFalse(RulesString.RULE_MATCH("b").onRuleEnforced("abc"));
        // The comparison is case-sensitive: "a" counts as not equal to "A".
        assertTrue(RulesString.RULE_NOT_EQUAL("A").onRuleEnforced("a"));

        File existing = mTemp.newFile("taken");
        assertFalse(RulesFile.RULE_NEW.onRuleEnforced(existing));
        assertTrue(RulesFile.RULE_NAME.onRuleEnforced(new File("fine-name")));
        // A name holding a NUL character fails RULE_NAME.
        assertFalse(RulesFile.RULE_NAME.onRuleEnforced(new File("no\0name")));
    }
}
