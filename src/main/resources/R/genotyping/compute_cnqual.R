# Computes the depth-genotyping quality of a site (used by CNQualityAlgorithm).
# Usage: Rscript compute_cnqual.R data.dat
# Input: tab-delimited MEAN VARIANCE COUNT IS_VARIANT, one line per genotyped sample, where MEAN and
# VARIANCE describe the read count of the sample at its reference copy number.
# Each sample is scored by -log10 of the two-sided p-value of its count under that reference model.
# Output, one line: the minimum score of the variant samples, the Fisher-method score of all samples
# and of the variant samples, the sample count and the sum of the scores of all samples.

args <- commandArgs(trailingOnly = TRUE)
data <- read.table(args[1], header = TRUE, sep = "\t", colClasses = c("numeric", "numeric", "numeric", "logical"))

z <- abs(data$COUNT - data$MEAN) / sqrt(data$VARIANCE)
logP <- pmin(0, log(2) + pnorm(z, lower.tail = FALSE, log.p = TRUE))
variant <- data$IS_VARIANT

fisherScore <- function(lp) {
    if (length(lp) == 0) return(NA)
    -pchisq(-2 * sum(lp), df = 2 * length(lp), lower.tail = FALSE, log.p = TRUE) / log(10)
}

scores <- -logP / log(10)
result <- c(if (any(variant)) min(scores[variant]) else NA,
            fisherScore(logP), fisherScore(logP[variant]),
            length(scores), sum(scores))
cat(format(result, scientific = FALSE, trim = TRUE), "\n")
