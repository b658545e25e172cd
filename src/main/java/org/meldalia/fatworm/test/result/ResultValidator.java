/*
 * Writes the actual result file in AnswerGenerator's layout and, on close, compares it line by
 * line with an expected answer file. getResult then gives "Correct" or "Wrong Answer", and null
 * before close.
 */
package org.meldalia.fatworm.test.result;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.meldalia.fatworm.test.FatTestException;

public class ResultValidator extends AnswerGenerator {

    private String answerFile;
    private String resultFile;

    public String compare_result = null;

    public static final String OK     = "Correct";
    public static final String WA = "Wrong Answer";

    public ResultValidator(String answerFile, String resultFile) throws FatTestException {
        super(resultFile);
        this.answerFile = answerFile;
        this.resultFile = resultFile;
    }

    @Override
    public void close() throws FatTestException {
        // The parent must close first so the result file is complete before it is read.
        super.close();
        try {
            compareFiles(answerFile, resultFile);
        } catch (IOException e) {
            throw new FatTestException(
                "error while comparing files:" + answerFile + " and " + resultFile, e);
        }
    }

    private void compareFiles(String answer, String result) throws IOException {
        BufferedReader answerReader = new BufferedReader(new FileReader(answer));
        BufferedReader resultReader = new BufferedReader(new FileReader(result));
        // Set before comparing so that any early return on a mismatch leaves a wrong answer.
        compare_result = WA;
        try {
            String answerLine = answerReader.readLine();
            String resultLine = resultReader.readLine();

            while (answerLine != null && resultLine != null) {
                if (!(answerLine.equals(resultLine)))
                    return;
                answerLine = answerReader.readLine();
                resultLine = resultReader.readLine();
            }

            // Both files must end together, so an extra trailing line in either, even a blank one,
            // counts as wrong.
            if (answerLine == null && resultLine == null)
                compare_result = OK;
        } finally {
            if (answerReader != null)
                answerReader.close();
            if (resultReader != null)
                resultReader.close();
        }
    }

    @Override
    public String getResult() {
        return compare_result;
    }
}
