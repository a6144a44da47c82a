/*
 * Shared file rules: a name-validity probe in the temp directory and a does-not-exist check.
 */
package com.fenlaria.validation.rules;

import com.fenlaria.util.FileOps;

import java.io.File;
import java.io.IOException;

public abstract class RulesFile {
	public static final Rule<File> RULE_NAME = new Rule<File>() {
		@Override
		public boolean onRuleEnforced(File value) {
			// Only the name is kept, so the parent path of value is ignored.
			final File create = new File(FileOps.join(System.getProperty("java.io.tmpdir"), value.getName()));
			
			// If a temp file of that name already exists, the rule passes without probing.
			if (create.exists() == false) {
				try {
					create.createNewFile();
					create.delete();
				} catch (IOException e) {
					return false;
				}
			}
			
			return true;
		}
	};
	
	public static final Rule<File> RULE_NEW = new Rule<File>() {
		@Override
		public boolean onRuleEnforced(File value) {
			return value.exists() == false;
		}
	};
}
