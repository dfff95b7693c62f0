/*
 * Walks a project tree depth-first, from projects through repositories, changed files, syntax
 * trees, declarations and methods down to nested statements. Each visit calls the matching
 * preVisit hook and goes on to the node's children only when the hook returns true. Subclasses
 * override preVisit to act on a node, and return false to skip its subtree. Changed files are
 * expanded by fetching their stored syntax tree, so BoaAstIntrinsics must be set up before a visit
 * reaches a file.
 */
package boa.runtime;

import boa.functions.BoaAstIntrinsics;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

public abstract class BoaAbstractVisitor {
	protected boolean preVisit(final Toplevel.Project node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Code.CodeRepository node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Diff.ChangedFile node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.ASTRoot node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Declaration node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Method node) throws Exception {
		return true;
	}

	protected boolean preVisit(final Ast.Statement node) throws Exception {
		return true;
	}

	public void visit(final Toplevel.Project node) throws Exception {
		if (preVisit(node))
			for (final Code.CodeRepository repository : node.getCodeRepositoriesList())
				visit(repository);
	}

	public void visit(final Code.CodeRepository node) throws Exception {
		// Visits the files of every revision rather than a snapshot, so a file changed in three
		// revisions is visited three times.
		if (preVisit(node))
			for (final Code.Revision revision : node.getRevisionsList())
				for (final Diff.ChangedFile file : revision.getFilesList())
					visit(file);
	}

	public void visit(final Diff.ChangedFile node) throws Exception {
		// A file with no stored tree gets an empty root, which has no declarations to visit.
		if (preVisit(node))
			visit(BoaAstIntrinsics.getast(node));
	}

	public void visit(final Ast.ASTRoot node) throws Exception {
		if (preVisit(node))
			for (final Ast.Declaration declaration : node.getDeclarationsList())
				visit(declaration);
	}

	public void visit(final Ast.Declaration node) throws Exception {
		if (preVisit(node)) {
			// A declaration's methods are visited before its nested declarations.
			for (final Ast.Method method : node.getMethodsList())
				visit(method);
			for (final Ast.Declaration declaration : node.getNestedDeclarationsList())
				visit(declaration);
		}
	}

	public void visit(final Ast.Method node) throws Exception {
		if (preVisit(node))
			for (final Ast.Statement statement : node.getStatementsList())
				visit(statement);
	}

	public void visit(final Ast.Statement node) throws Exception {
		if (preVisit(node))
			for (final Ast.Statement statement : node.getStatementsList())
				visit(statement);
	}
}
