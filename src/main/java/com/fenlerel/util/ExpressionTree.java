/*
 * Parses an infix arithmetic expression into a postfix token list once, then evaluates that list
 * any number of times against caller-supplied variable values. parse scans characters into tokens
 * inside an added outer bracket pair. wrapFunctionArguments then rewrites each call into infix
 * form, addImplicitZeros turns a leading sign into an addition or subtraction from zero, and
 * toPostfix orders the result by precedence; each step expects the previous one's output. Every
 * occurrence of a variable name shares one token, and evaluate writes the bound values into those
 * tokens before running a stack machine, so each evaluate call mutates the tree.
 */
package com.fenlerel.util;

import com.dalnevia.office.exceptions.EvaluationException;
import com.dalnevia.office.exceptions.ExpressionParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class ExpressionTree {
	
	/**
	 * Operator tokens keep type OTHER, so they are never operands; they count as operators only by
	 * being keys of operatorPrecedence, which hashes by object identity. Each apply returns a
	 * fresh constant, so operand tokens, including shared variable tokens, stay unchanged.
	 */
	private final static Token plusToken = new Token("plus") {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(s1.value + s2.value);
		}
	};
	private final static Token minusToken = new Token("minus") {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(s1.value - s2.value);
		}
	};
	private final static Token multiplyToken = new Token("multiply") {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(s1.value * s2.value);
		}
	};
	private final static Token divideToken = new Token("divide") {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(s1.value / s2.value);
		}
	};
	/**
	 * Same level as '*' and '/'; Java's % on doubles keeps the sign of the left operand, e.g. -7 %
	 * 3 gives -1.
	 */
	private final static Token moduloToken = new Token("%") {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(s1.value % s2.value);
		}
	};
	/**
	 * The only right-associative operator: flag 1 in operatorPrecedence makes 2^3^2 group as
	 * 2^(3^2) = 512.
	 */
	private final static Token powerToken = new Token("^") {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.pow(s1.value, s2.value));
		}
	};
	/**
	 * Brackets, zeroToken and separatorToken are compared with == throughout, so the rewriting
	 * steps must insert these same instances, never new ones with the same name.
	 */
	private final static Token openBracketToken = Token.ofName("(");
	private final static Token closeBracketToken = Token.ofName(")");
	/**
	 * Shared constant 0, used both as the dummy right operand of unary functions and as the left
	 * operand inserted before a leading sign.
	 */
	private final static Token zeroToken = Token.ofConstant(0);
	private final static Token separatorToken = Token.ofName("separator");
	
	/**
	 * Unary functions read only the left operand; the right one is the ( 0 ) group that
	 * wrapFunctionArguments appends after the argument.
	 */
	private final static Token sinToken = new Token("sin", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.sin(s1.value));
		}
	};
	private final static Token cosToken = new Token("cos", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.cos(s1.value));
		}
	};
	private final static Token tanToken = new Token("tan", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.tan(s1.value));
		}
	};
	private final static Token asinToken = new Token("asin", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.asin(s1.value));
		}
	};
	private final static Token acosToken = new Token("acos", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.acos(s1.value));
		}
	};
	private final static Token atanToken = new Token("atan", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.atan(s1.value));
		}
	};
	private final static Token sinhToken = new Token("sinh", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.sinh(s1.value));
		}
	};
	private final static Token coshToken = new Token("cosh", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.cosh(s1.value));
		}
	};
	private final static Token tanhToken = new Token("tanh", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.tanh(s1.value));
		}
	};
	private final static Token sqrtToken = new Token("sqrt", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.sqrt(s1.value));
		}
	};
	private final static Token ceilToken = new Token("ceil", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.ceil(s1.value));
		}
	};
	private final static Token floorToken = new Token("floor", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.floor(s1.value));
		}
	};
	private final static Token absToken = new Token("abs", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.abs(s1.value));
		}
	};
	/**
	 * Binary functions receive the text before the comma as s1 and the text after it as s2.
	 */
	private final static Token minToken = new Token("min", Token.Type.BINARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.min(s1.value, s2.value));
		}
	};
	private final static Token maxToken = new Token("max", Token.Type.BINARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.max(s1.value, s2.value));
		}
	};
	private final static Token lnToken = new Token("ln", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.log(s1.value));
		}
	};
	private final static Token radToken = new Token("rad", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.toRadians(s1.value));
		}
	};
	/**
	 * Returns an integer from 0 up to one less than the first argument truncated toward zero, e.g.
	 * rand(6, 0) gives 0 to 5; Random.nextInt throws IllegalArgumentException when that bound is
	 * not positive. Clones delegate here, so every call site shares this Random.
	 */
	private final static Token randToken = new Token("rand", Token.Type.BINARY_FUNCTION) {
		private Random random = new Random();
		public final Token apply(Token s1, Token s2) {
			return ofConstant(random.nextInt((int) s1.value));
		}
	};
	private final static Token expToken = new Token("exp", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.exp(s1.value));
		}
	};
	private final static Token degToken = new Token("deg", Token.Type.UNARY_FUNCTION) {
		public final Token apply(Token s1, Token s2) {
			return ofConstant(Math.toDegrees(s1.value));
		}
	};
	
	/**
	 * Lookup list for parse; names are compared case-sensitively, so "Sin" becomes a variable, not
	 * a function.
	 */
	private static final List<Token> functionTokens;
	static {
		functionTokens = new ArrayList<Token>();
		functionTokens.add(sinToken);
		functionTokens.add(cosToken);
		functionTokens.add(tanToken);
		functionTokens.add(asinToken);
		functionTokens.add(acosToken);
		functionTokens.add(atanToken);
		functionTokens.add(sinhToken);
		functionTokens.add(coshToken);
		functionTokens.add(tanhToken);
		functionTokens.add(sqrtToken);
		functionTokens.add(ceilToken);
		functionTokens.add(floorToken);
		functionTokens.add(absToken);
		functionTokens.add(minToken);
		functionTokens.add(maxToken);
		functionTokens.add(lnToken);
		functionTokens.add(radToken);
		functionTokens.add(randToken);
		functionTokens.add(expToken);
		functionTokens.add(degToken);
	}

	// Each entry holds { precedence, associativity (0 = left, 1 = right) }
	private final static Map<Token, int[]> operatorPrecedence;
	static {
		// Functions are not keys here; precedenceDifference gives them the multiply level, 5.
		operatorPrecedence = new HashMap<Token, int[]>();
		operatorPrecedence.put(plusToken, new int[] { 0, 0 });
		operatorPrecedence.put(minusToken, new int[] { 0, 0 });
		operatorPrecedence.put(multiplyToken, new int[] { 5, 0 });
		operatorPrecedence.put(divideToken, new int[] { 5, 0 });
		operatorPrecedence.put(moduloToken, new int[] { 5, 0 });
		operatorPrecedence.put(powerToken, new int[] { 10, 1 });
	}
	
	/**
	 * Fallback values for names the VariableSource leaves undefined, matched without regard to
	 * case in evaluate.
	 */
	private final static Map<String, Double> predefinedConstants;
	static {
		predefinedConstants = new HashMap<String, Double>();
		predefinedConstants.put("e", 2.718281828459045d);
		predefinedConstants.put("pi", 3.141592653589793d);
	}

	/**
	 * True for the six binary operators and for function tokens; brackets, separators and operands
	 * are not operators.
	 */
	private static boolean isOperator(Token token) {
		return operatorPrecedence.containsKey(token) || token.isFunction();
	}

	/**
	 * Returns whether the token's associativity flag equals the argument, 0 meaning left and 1
	 * right; functions count as left, so they report true only for 0. Throws for a non-operator.
	 */
	private static boolean hasArity(Token token, int arity)
					throws ExpressionParseException {
		if (!isOperator(token))
			throw new ExpressionParseException("Invalid token: " + token);
		return token.isFunction() ? arity == 0 : operatorPrecedence.get(token)[1] == arity;
	}

	/**
	 * Positive when t1 binds tighter than t2; functions count as level 5, so '^' against sin gives
	 * 10 - 5 = 5.
	 */
	private static final int precedenceDifference(Token t1, Token t2)
					throws ExpressionParseException {
		if (!isOperator(t1) || !isOperator(t2))
			throw new ExpressionParseException("Invalid tokens: " + t1 + " " + t2);
		int p1 = t1.isFunction() ? operatorPrecedence.get(multiplyToken)[0] : operatorPrecedence.get(t1)[0];
		int p2 = t2.isFunction() ? operatorPrecedence.get(multiplyToken)[0] : operatorPrecedence.get(t2)[0];
		return p1 - p2;
	}

	/**
	 * Example: for "x*2" the postfix list is x 2 multiply; with x bound to 4, 4 and 2 are pushed,
	 * then popped as right 2 and left 4, and multiply pushes 8, the result.
	 */
	public final double evaluate(VariableSource values) throws EvaluationException {
		for (Map.Entry<String, Token> entry : variables.entrySet()) {
			String key = entry.getKey();
			Token token = entry.getValue();
			// The caller's value wins; only names it does not define fall back to the predefined
			// constants, matched ignoring case so "PI" also resolves, and any other undefined name
			// aborts evaluation.
			if (!values.isDefined(key)) {
				boolean isPredefinedConstant = false; 
				for (String matchKey : predefinedConstants.keySet())
					if (matchKey.equalsIgnoreCase(key)) {
						token.value = predefinedConstants.get(matchKey);
						isPredefinedConstant = true;
						break;
					}
				if (!isPredefinedConstant)
					throw new EvaluationException("All variables must have assigned values!");
			}
			else
				token.value = values.getValue(key);
		}
		java.util.Stack<Token> stack = new java.util.Stack<Token>();
		// Each non-operand is treated as binary: it pops two entries, right operand first, and
		// pushes apply's fresh constant; unary functions consume their ( 0 ) placeholder as the
		// right one.
		for (Token token : rpnTokens) {
			if (token.isOperand()) {
				stack.push(token);
			}
			else {
				if (stack.size() < 2)
					throw new EvaluationException(
									"There must be at least two operands for a binary operation!");
				Token right = stack.pop();
				Token left = stack.pop();
				stack.push(token.apply(left, right));
			}
		}
		// Anything other than exactly one remaining value means operands and operators did not
		// balance, e.g. the adjacent operands in "2 3".
		if (stack.size() != 1)
			throw new EvaluationException("Reversed polish notation is not correct!");
		Token resultToken = stack.pop();
		return resultToken.value;
	}
	
	/**
	 * Characters allowed in names besides letters. The switch in parse takes '%' as modulo before
	 * a name can start, so it only counts inside a name: "a%b" is one variable, while "a % b" is
	 * modulo.
	 */
	private static final char [] variableSymbols = new char [] {'!', '@', '#', '$', '%', '~', '_', '.'};
	
	private static boolean isVariableSymbol (char c) {
		for (int index = 0; index < variableSymbols.length; index++)
			if (variableSymbols[index] == c)
				return true;
		return false; 
	}

	/**
	 * The list starts with an open bracket and ends with its matching close bracket, so the whole
	 * expression is one group: findClosingBracket and addImplicitZeros find an enclosing ')', and
	 * the last ')' empties toPostfix's operator stack.
	 */
	public static ExpressionTree parse(String expression) throws ExpressionParseException {
		if (expression == null || expression.length() == 0)
			throw new ExpressionParseException("Expression not valid: {" + expression + "}");
		List<Token> tokens = new ArrayList<Token>();
		tokens.add(openBracketToken);
		ExpressionTree tree = new ExpressionTree();
		tree.variables = new HashMap<String, Token>();
		char[] symbols = expression.toCharArray();
		// The number and name branches advance i themselves and leave it on their last character,
		// so the loop's i++ resumes at the next unread one.
		for (int i = 0; i < symbols.length; i++) {
			Token token = null; 
			switch (symbols[i]) {
				case ' ':
					continue;
				case '+':
					token = plusToken;
					break;
				case '-':
					token = minusToken;
					break;
				case '*':
					token = multiplyToken;
					break;
				case '/':
					token = divideToken;
					break;
				case '%':
					token = moduloToken;
					break;
				case '^':
					token = powerToken;
					break;
				case '(':
					token = openBracketToken;
					break;
				case ')':
					token = closeBracketToken;
					break;
				case ',':
					token = separatorToken;
					break;
				default:
					// A number starts with a digit, or with '.' directly followed by a digit, as
					// in ".5".
					if (symbols[i] == '.' && '0' <= symbols[i + 1] && symbols[i + 1] <= '9'
									|| '0' <= symbols[i] && symbols[i] <= '9') {
						// i and j advance together while i_copy keeps the start; digits are taken
						// with at most one '.', so "1.2.3" stops before the second dot.
						int j = i, i_copy = i;
						boolean hasDot = false;
						do {
							if ('0' <= symbols[i] && symbols[i] <= '9') {
								i++;
								j++;
							}
							else if (!hasDot && symbols[i] == '.') {
								i++;
								j++;
								hasDot = true;
							}
							else
								break;
						} while (i != symbols.length);

						// Optional exponent: 'e' or 'E', an optional sign, then digits; "1.5e-3"
						// yields the text "1.5e-3" and the value 0.0015.
						if (i < symbols.length && (symbols[i] == 'e' || symbols[i] == 'E')) {
							i++;
							j++;
							if (symbols[i] == '-' || symbols[i] == '+') {
								i++;
								j++;
							}
							do {
								if ('0' <= symbols[i] && symbols[i] <= '9') {
									i++;
									j++;
								}
								else
									break;
							} while (i != symbols.length);
						}
						String expressionValue = expression.substring(i_copy, j);
						token = new ConstantToken(expressionValue);
						token.type = Token.Type.CONSTANT;
						token.value = Double.parseDouble(expressionValue);
						// j is one past the number, so i = j - 1 points at its last character
						// before the loop's i++.
						i = j - 1;
					}
					else {
						// A name starts with a letter 'a'-'z'/'A'-'Z' or one of the
						// '!', '@', '#', '$', '%', '~', '_', '.' symbols
						// and may continue with the same symbols and digits.
						// A character that starts neither a number nor a name is refused.
						int j = i, i_copy = i;
						// Cleared after the first character, so digits are accepted only after it:
						// "x2" is one name.
						boolean startWithLetter = true;
						do {
							if ('a' <= symbols[i] && symbols[i] <= 'z' || 'A' <= symbols[i]
											&& symbols[i] <= 'Z' || isVariableSymbol(symbols[i])
											|| !startWithLetter && '0' <= symbols[i] && symbols[i] <= '9') {
								i++;
								j++;
							}
							else
								break;
							startWithLetter = false;
						} while (i != symbols.length);

						if (i_copy < j) {
							String variableName = expression.substring(i_copy, j);
							// Repeated names reuse the stored token, so "x*x" holds one token
							// twice and evaluate sets its value once.
							if (tree.variables.containsKey(variableName))
								token = tree.variables.get(variableName);
							else {
								// Each call site gets its own clone, a distinct object, which
								// wrapFunctionArguments needs to rewrite every call exactly once;
								// function names are never stored in variables.
								for (Token functionToken : functionTokens)
									if (functionToken.name.equals(variableName)) {
										token = (Token) functionToken.clone();
										break;
									}
								// VARIABLE type makes the token an operand; recording it in
								// variables lets evaluate bind it.
								if (token == null) { 
									token = new VariableToken(variableName);
									token.type = Token.Type.VARIABLE;
									token.name = variableName;
									tree.variables.put(variableName, token);
								}
							}
							// The scan stopped on the first character after the name; stepping
							// back lets the loop's i++ land on it.
							i--;
						}
						else
							throw new ExpressionParseException("Invalid symbol in expression: " + symbols[i]);
					}
			}
			tokens.add(token);
		}
		tokens.add(closeBracketToken);

		// Zeros are inserted into the rewritten list, where each former call is already a
		// bracketed group, and toPostfix needs both rewrites done.
		wrapFunctionArguments(tokens);
		addImplicitZeros(tokens);

		tree.rpnTokens = toPostfix(tokens);

		return tree;
	}
	
	/**
	 * Scans from just inside a call's '(' for the first ',' outside nested brackets; meeting the
	 * call's own ')' first, as in max(a), or the end of the list, throws.
	 */
	private static int findSeparator(List<Token> list, int startIndex)
					throws ExpressionParseException {
		int bracketCounter = 0;
		int i = startIndex;
		while (i < list.size()) {
			Token token = list.get(i);
			if (token == openBracketToken)
				bracketCounter++;
			else if (token == closeBracketToken)
				if (bracketCounter == 0)
					throw new ExpressionParseException("Function arguments separator not found!");
				else
					bracketCounter--;
			else if (token == separatorToken && bracketCounter == 0) {
				return i;
			}
			i++;
		}
		throw new ExpressionParseException("Function arguments separator not found!");
	}

	/**
	 * Returns the index of the first ')' that closes the group containing startIndex, skipping
	 * nested pairs; e.g. from just inside "( a ( b ) )" it passes "( b )" and returns the last
	 * ')'.
	 */
	private static int findClosingBracket(List<Token> list, int startIndex)
					throws ExpressionParseException {
		int bracketCounter = 0;
		int i = startIndex;
		while (i < list.size()) {
			Token token = list.get(i);
			if (token == openBracketToken)
				bracketCounter++;
			else if (token == closeBracketToken) {
				if (bracketCounter == 0)
					return i;
				else
					bracketCounter--;
			}
			i++;
		}
		throw new ExpressionParseException("Brackets in expression are not correct!");
	}

	/**
	 * Rewrites calls into infix form. "sin ( x )" becomes "( ( x ) sin ( 0 ) )". "max ( a , b )"
	 * becomes "( ( a ) max ( b ) )". A function name must be directly followed by '('.
	 */
	private static void wrapFunctionArguments(List<Token> tokens) throws ExpressionParseException {
		// Token overrides neither equals nor hashCode, so this set holds object identities; after
		// a rewrite the function token sits further right, and the set stops the loop from
		// rewriting it again when it gets there.
		Set<Token> processedFunctions = new HashSet<Token>();
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (token.isFunction() && !processedFunctions.contains(token)) {
				boolean isUnaryFunction = token.type == Token.Type.UNARY_FUNCTION;

				if (isUnaryFunction) {
					// i + 2 skips the name and the '(' that must follow it. Replacing the name
					// with '(' and inserting ") sin ( 0 )" before the call's own ')' leaves that
					// ')' as the outer closer.
					int closingIndex = findClosingBracket(tokens, i + 2);
					tokens.set(i, openBracketToken);
					tokens.add(closingIndex, closeBracketToken);
					tokens.add(closingIndex + 1, token);
					tokens.add(closingIndex + 2, openBracketToken);
					tokens.add(closingIndex + 3, zeroToken);
					tokens.add(closingIndex + 4, closeBracketToken);
				}
				else {
					int separatorIndex = findSeparator(tokens, i + 2);
					// Starting inside the call's own '(' finds the call's own ')'. After the two
					// insertions before it, that ')' sits at closingIndex + 2, and the new ')' goes
					// just in front of it.
					int closingIndex = findClosingBracket(tokens, i + 2);
					tokens.set(i, openBracketToken);
					tokens.add(separatorIndex, closeBracketToken);
					// The comma slot is overwritten by the function token, so this call's
					// separator never reaches toPostfix.
					tokens.set(separatorIndex + 1, token);
					tokens.add(separatorIndex + 2, openBracketToken);
					tokens.add(closingIndex + 2, closeBracketToken);
				}
				processedFunctions.add(token);
			}
		}
	}

	/**
	 * Each '+' or '-' not preceded by an operand or ')' gets "( 0" inserted before it and a ')'
	 * after its operand: before the next operator at the same bracket depth once an operand has
	 * been seen, or before the ')' closing the surrounding group. Example: "2*-3" becomes "( 2 * (
	 * 0 - 3 ) )", which evaluates to -6.
	 */
	private static void addImplicitZeros(List<Token> tokens) {
		boolean prevIsOperand = false;
		int i = 0;
		while (i < tokens.size()) {
			Token token = tokens.get(i);
			if (!prevIsOperand && (token == plusToken || token == minusToken)) {
				tokens.add(i, zeroToken);
				tokens.add(i, openBracketToken);
				// After the two insertions the sign sits at i + 2, so the scan for its operand's
				// end starts just past it.
				int j = i + 3;
				int bracketCounter = 0;
				boolean prevIsOperand2 = false;
				while (j < tokens.size()) {
					Token token2 = tokens.get(j);
					if (token2 != closeBracketToken) {
						if (token2 == openBracketToken) {
							prevIsOperand2 = false;
							bracketCounter++;
						}
						else if (token2.isOperand())
							prevIsOperand2 = true;
						else if (isOperator(token2)) {
							if (bracketCounter == 0 && prevIsOperand2) {
								tokens.add(j, closeBracketToken);
								break;
							}
							else
								prevIsOperand2 = false;
						}
					}
					else {
						if (bracketCounter > 0)
							bracketCounter--;
						else {
							tokens.add(j, closeBracketToken);
							break;
						}
					}
					j++;
				}
				// No place was found before the end, so the ')' goes in front of the final outer
				// bracket.
				if (j >= tokens.size())
					tokens.add(tokens.size() - 1, closeBracketToken);
				// Skips the inserted '(' and '0'; prevIsOperand is then taken from the sign, which
				// is false, so a second sign as in "--3" is wrapped too.
				i += 2;
			}
			// A ')' ends an operand, so in "(a)-b" the minus stays binary.
			prevIsOperand = token.isOperand() || token == closeBracketToken;
			i++;
		}
	}

	/**
	 * Shunting-yard conversion: operands go straight to output, '(' is pushed, and ')' pops
	 * operators to output down to its '(', which is dropped. No final flush is needed because the
	 * outer ')' added by parse empties the stack.
	 */
	private static List<Token> toPostfix(List<Token> tokens) throws ExpressionParseException {
		List<Token> output = new ArrayList<Token>();
		java.util.Stack<Token> operatorStack = new java.util.Stack<Token>();
		for (Token token : tokens) {
			if (isOperator(token)) {
				while (!operatorStack.empty() && isOperator(operatorStack.peek())) {
					// Pops the top while it binds tighter, or equally tight for a left-associative
					// token. Example: in "a-b+c" '+' pops minus, giving a b minus c plus; '^' pops
					// only higher levels, so "2^3^2" gives 2 3 2 ^ ^.
					if ((hasArity(token, 0) && precedenceDifference(token, operatorStack.peek()) <= 0) ||
									(hasArity(token, 1) && precedenceDifference(token, operatorStack.peek()) < 0)) {
						output.add(operatorStack.pop());
						continue;
					}
					break;
				}
				operatorStack.push(token);
			}
			else if (token == openBracketToken)
				operatorStack.push(token);
			else if (token == closeBracketToken) {
				while (!operatorStack.empty() && operatorStack.peek() != openBracketToken)
					output.add(operatorStack.pop());
				// Drops the matching '('; with none left, java.util.Stack.pop throws
				// EmptyStackException, e.g. for "a)".
				operatorStack.pop();
			}
			else
				output.add(token);
		}
		return output;
	}

	/**
	 * One class for operands, operators, functions and punctuation: type decides the role, value
	 * holds a literal or a bound variable value, and apply computes operator and function results.
	 */
	abstract static class Token {

		public static enum Type {
			CONSTANT, VARIABLE, UNARY_FUNCTION, BINARY_FUNCTION, OTHER
		}

		public abstract Token apply(Token leftToken, Token rightToken);
		
		Type type = Type.OTHER;
		double value;
		String name;

		public Token(String name) {
			this.name = name;
		}

		public Token(String name, Type type) {
			this(name);
			this.type = type;
		}

		/**
		 * The name is the decimal text of the value, e.g. "0.0" for zeroToken.
		 */
		public Token(double value) {
			this.value = value;
			this.name = Double.toString(this.value);
		}

		public String toString() {
			return name;
		}

		public final boolean isFunction() {
			return this.type == Type.UNARY_FUNCTION || this.type == Type.BINARY_FUNCTION;
		}

		public final boolean isOperand() {
			return this.type == Type.CONSTANT || this.type == Type.VARIABLE;
		}

		/**
		 * Builds a new anonymous Token rather than calling Object.clone; it delegates apply to
		 * this one and copies type and value, giving a distinct object with the same behavior.
		 */
		protected Object clone() { 
			final Token thisToken = this;
			Token cloneToken = new Token(this.name) {
				@Override
				public final Token apply(Token s1, Token s2) {
					return thisToken.apply(s1, s2);
				}
			};
			cloneToken.type = this.type;
			cloneToken.value = this.value;
			return cloneToken; 
		}

		/**
		 * Punctuation tokens: type stays OTHER and apply returns null.
		 */
		public static Token ofName(String name) {
			return new Token(name) {
				@Override
				public Token apply(Token leftToken, Token rightToken) { return null;	}
			};
		}

		/**
		 * type CONSTANT makes the token an operand for evaluate and toPostfix.
		 */
		public static Token ofConstant(final double value) {
			Token constantToken = new Token(value) {
				@Override
				public Token apply(Token leftToken, Token rightToken) { return null; }
			};
			constantToken.type = Type.CONSTANT;
			constantToken.value = value;
			return constantToken;
		}
	} 

	/**
	 * Set by parse to the postfix form; evaluate walks it in order.
	 */
	private List<Token> rpnTokens;
	/**
	 * Filled only by parse; its keys are the names a VariableSource must define unless they match
	 * a predefined constant.
	 */
	private Map<String, Token> variables;

	/**
	 * evaluate calls isDefined for each name first and getValue only when it returns true.
	 */
	public interface VariableSource {
		/**
		 * Gets the value assigned to a specific variable.
		 *
		 * @param variableName The name of the variable to retrieve the value of.
		 * @return The value assigned to the <code>Variable</code>.
		 */
		double getValue(String variableName);

		boolean isDefined(String variableName);
	}
}
