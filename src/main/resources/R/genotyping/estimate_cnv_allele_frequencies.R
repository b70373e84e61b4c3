# Estimates the frequencies of copy number alleles (haploid copy numbers) per population by EM
# (used by CopyNumberAlleleFrequencyEMAlgorithm).
# Usage: Rscript estimate_cnv_allele_frequencies.R --dataFile F [--populationFile P]
#        [--minimumCopyNumber N] [--maximumCopyNumber N] [--verbose true] [--debug true]
# F: tab-delimited SAMPLE PLOIDY CNL, CNL being the sample's log10 copy number likelihoods (copy number 0, 1, ...)
# separated by commas, or NA. P: tab-delimited SAMPLE POPULATION (default: all samples in population NA).
# A diploid sample's copy number is the sum of two alleles, a haploid one's is one allele; ploidy 0 is left out.
# Output: SUCCESS, then per population: POPULATION, samples, chromosomes and the frequencies of alleles
# 0..maximum (the maximum being, unless given, the highest allele the likelihoods allow, at least 1).

args <- commandArgs(trailingOnly = TRUE)
opts <- list()
for (i in seq(1, length(args) - 1, by = 2)) opts[[sub("^--", "", args[i])]] <- args[i + 1]
verbose <- !is.null(opts$verbose) || !is.null(opts$debug)

data <- read.delim(opts$dataFile, colClasses = c("character", "integer", "character"), na.strings = character(0))
cnl <- lapply(data$CNL, function(x) if (x == "NA") NULL else 10^as.numeric(strsplit(x, ",")[[1]]))
use <- data$PLOIDY > 0 & !sapply(cnl, is.null)
if (is.null(opts$populationFile)) {
    pops <- data.frame(SAMPLE = data$SAMPLE, POPULATION = "NA")
} else {
    pops <- read.delim(opts$populationFile, colClasses = "character", na.strings = character(0))
}

maxAllele <- function(ploidy, n) if (ploidy == 1) n - 1 else n %/% 2
maxCN <- if (is.null(opts$maximumCopyNumber)) {
    max(1, mapply(function(p, l) maxAllele(p, length(l)), data$PLOIDY[use], cnl[use]))
} else as.integer(opts$maximumCopyNumber)
minCN <- if (is.null(opts$minimumCopyNumber)) 0 else as.integer(opts$minimumCopyNumber)
alleles <- minCN:maxCN

likelihood <- function(l, cn) ifelse(cn + 1 <= length(l), l[pmin(cn + 1, length(l))], 0)

# EM start: each sample's most likely copy number split as evenly as its alleles allow (e.g. 2 = 1 + 1)
initialFrequencies <- function(rows) {
    counts <- rep(1e-3, length(alleles))
    for (i in rows) {
        cn <- which.max(cnl[[i]]) - 1
        parts <- if (data$PLOIDY[i] == 1) cn else c(cn %/% 2, cn - cn %/% 2)
        for (a in parts[parts %in% alleles]) counts[a - minCN + 1] <- counts[a - minCN + 1] + 1
    }
    counts / sum(counts)
}

estimate <- function(rows) {
    f <- initialFrequencies(rows)
    for (iteration in 1:1000) {
        counts <- rep(0, length(alleles))
        for (i in rows) {
            l <- cnl[[i]]
            if (data$PLOIDY[i] == 1) {
                w <- f * likelihood(l, alleles)
                if (sum(w) > 0) counts <- counts + w / sum(w)
            } else {
                w <- outer(f, f) * matrix(likelihood(l, outer(alleles, alleles, "+")), length(alleles))
                if (sum(w) > 0) counts <- counts + (rowSums(w) + colSums(w)) / sum(w)
            }
        }
        newF <- if (sum(counts) > 0) counts / sum(counts) else f
        done <- max(abs(newF - f)) < 1e-8
        f <- newF
        if (done) break
    }
    if (verbose) cat("# EM iterations:", iteration, "\n")
    c(rep(0, minCN), f)
}

cat("SUCCESS\n")
for (pop in unique(pops$POPULATION)) {
    rows <- which(use & data$SAMPLE %in% pops$SAMPLE[pops$POPULATION == pop])
    afs <- if (length(rows) == 0) rep(NA, maxCN + 1) else estimate(rows)
    cat(pop, length(rows), sum(data$PLOIDY[rows]), format(afs, scientific = FALSE, trim = TRUE), sep = "\t")
    cat("\n")
}
