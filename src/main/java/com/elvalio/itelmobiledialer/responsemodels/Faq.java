package com.elvalio.itelmobiledialer.responsemodels;

/**
 * One question and answer of the FAQ list (#FAQ).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class Faq {
	private String Question;

	private String Answer;

	public String getQuestion() {
		return Question;
	}

	public void setQuestion(String Question) {
		this.Question = Question;
	}

	public String getAnswer() {
		return Answer;
	}

	public void setAnswer(String Answer) {
		this.Answer = Answer;
	}

	@Override
	public String toString() {
		return "ClassPojo [Question = " + Question + ", Answer = " + Answer + "]";
	}
}
